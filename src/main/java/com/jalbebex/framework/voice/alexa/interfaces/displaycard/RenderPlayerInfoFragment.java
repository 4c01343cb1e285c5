/*
 * Fills the now-playing card's layout from the fragment's arguments. The text lines come from the
 * keys title, title_subtext1, title_subtext2 and header, the length from media_length, and the art
 * from image_url. Arguments must be set before the view is created. Picasso loads the art in the
 * background.
 */
package com.jalbebex.framework.voice.alexa.interfaces.displaycard;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.jalbebex.framework.voice.R;
import com.squareup.picasso.Picasso;

import java.util.concurrent.TimeUnit;

/**
 * Now-playing card for AudioPlayer content: title, artist and album lines, the source, the
 * track length and the art.
 */
public class RenderPlayerInfoFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getActivity().getWindow().getDecorView().setSystemUiVisibility(5894);
        View view = inflater.inflate(R.layout.render_player_info, container, false);
        Bundle arguments = getArguments();
        ((TextView) view.findViewById(R.id.player_info_title)).setText(arguments.getString("title"));
        ((TextView) view.findViewById(R.id.player_info_subtext1)).setText(arguments.getString("title_subtext1"));
        ((TextView) view.findViewById(R.id.player_info_subtext2)).setText(arguments.getString("title_subtext2"));
        ((TextView) view.findViewById(R.id.player_info_header)).setText(arguments.getString("header"));
        // getLong gives 0 when media_length is missing, which shows as "0:00". Minutes are not
        // wrapped into hours: for example, 185,000 ms gives 3 minutes and 185 % 60 = 5 seconds,
        // shown as "3:05", while 3,700,000 ms gives "61:40".
        long length = arguments.getLong("media_length");
        ((TextView) view.findViewById(R.id.player_info_length)).setText(String.format("%d:%02d",
                TimeUnit.MILLISECONDS.toMinutes(length), TimeUnit.MILLISECONDS.toSeconds(length) % 60));
        String imageUrl = arguments.getString("image_url");
        // With no URL, the art view keeps whatever the layout gives it.
        if (!TextUtils.isEmpty(imageUrl)) {
            Picasso.get().load(imageUrl).into((ImageView) view.findViewById(R.id.player_info_art));
        }
        return view;
    }
}
