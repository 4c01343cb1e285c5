/*
 * Fragment for a text-and-image card: it inflates the same body_template1 layout as the plain text
 * card, fills the title and description from the main_title and description arguments, and loads
 * the image_url argument into the image view through Picasso.
 */
package com.jalbebex.framework.voice.alexa.interfaces.displaycard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.jalbebex.framework.voice.R;
import com.squareup.picasso.Picasso;

public class BodyTemplate2Fragment extends Fragment {
    private ImageView imageUri;
    private final String TAG = BodyTemplate2Fragment.class.getSimpleName();
    private TextView txtDesc;
    private TextView txtMainTitle;
    private TextView txtSubTitle;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getActivity().getWindow().getDecorView().setSystemUiVisibility(5894);
        View view = inflater.inflate(R.layout.body_template1, container, false);
        this.txtMainTitle = (TextView) view.findViewById(R.id.template1_mainTitle);
        this.txtSubTitle = (TextView) view.findViewById(R.id.template1_subTitle);
        this.txtDesc = (TextView) view.findViewById(R.id.template1_description);
        this.imageUri = (ImageView) view.findViewById(R.id.imageuri);
        // Forced visible because this fragment always shows an image, whatever visibility the
        // layout gives the view.
        this.imageUri.setVisibility(View.VISIBLE);
        this.txtMainTitle.setText(getArguments().getString("main_title"));
        this.txtDesc.setText(getArguments().getString("description"));
        // Picasso loads the image asynchronously and sets it into the view when it is ready, so
        // onCreateView returns before the image appears.
        Picasso.get().load(getArguments().getString("image_url")).into(this.imageUri);
        return view;
    }
}
