package com.jalbebex.loop.util;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalbebex.loop.R;

/**
 * Shown over the gallery when the user taps Spotify on a device page: it opens the installed
 * Spotify app once and tells the user so. Back returns to the gallery.
 */
public class SpotifyFragment extends Fragment {
    private static final String TAG = "LoopUI." + SpotifyFragment.class.getSimpleName();
    private static final String SPOTIFY_PACKAGE = "com.spotify.music";
    private boolean mLaunched;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView text = new TextView(getActivity());
        text.setGravity(Gravity.CENTER);
        text.setText(R.string.spotify_opening);
        return text;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!mLaunched) {
            mLaunched = true;
            Intent launch = getActivity().getPackageManager().getLaunchIntentForPackage(SPOTIFY_PACKAGE);
            if (launch != null) {
                startActivity(launch);
            } else {
                Log.w(TAG, "Spotify has no launch activity");
            }
        }
    }
}
