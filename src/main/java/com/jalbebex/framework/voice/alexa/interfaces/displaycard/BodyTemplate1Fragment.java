/*
 * Fragment that shows a plain text card. onCreateView inflates the body_template1 layout, looks up
 * its title, subtitle and description views, and fills the title and description from the fragment
 * arguments under the keys main_title and description. The arguments bundle must be set before the
 * view is created, because getArguments is used without a null check.
 */
package com.jalbebex.framework.voice.alexa.interfaces.displaycard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.jalbebex.framework.voice.R;

public class BodyTemplate1Fragment extends Fragment {
    private final String TAG = BodyTemplate1Fragment.class.getSimpleName();
    private TextView txtDesc;
    private TextView txtMainTitle;
    private TextView txtSubTitle;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // This acts on the hosting activity's window, so the fragment must already be attached
        // when its view is created.
        getActivity().getWindow().getDecorView().setSystemUiVisibility(5894);
        View view = inflater.inflate(R.layout.body_template1, container, false);
        this.txtMainTitle = (TextView) view.findViewById(R.id.template1_mainTitle);
        this.txtSubTitle = (TextView) view.findViewById(R.id.template1_subTitle);
        this.txtDesc = (TextView) view.findViewById(R.id.template1_description);
        this.txtMainTitle.setText(getArguments().getString("main_title"));
        this.txtDesc.setText(getArguments().getString("description"));
        return view;
    }
}
