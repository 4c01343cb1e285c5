/*
 * Shows setup instructions for a Sphere product and, on Next, replaces itself with
 * BtEnableFragment for the same id. newInstance puts the id in the arguments and in the static
 * field. onCreateView copies the argument back into the static before choosing between two
 * instruction sets. The host must be an AddDeviceActivity, whose action bar title is set on
 * creation and on Next.
 */
package com.jalbebex.loop.ui.adddevice;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalbebex.loop.plugininterface.R;
import com.jalbebex.loop.setup.BtEnableFragment;

/**
 * Shows the setup instructions for Sphere products.
 */
public class SphereOnBoardingFragment extends Fragment {

    /**
     * Bundle key under which newInstance stores the id and onCreateView reads it back.
     */
    private static final String ARG_PRODUCT_ID = "productId";

    /**
     * Static, so shared by all instances; each instance sets it again from its arguments at view
     * creation. A null id at view creation makes the check below throw.
     */
    static String productIdDeatial;
    private TextView txtPairYourPhone;
    private TextView txtPlugIn;
    private TextView txtSpeaker;
    private ImageView imgSphere;

    public SphereOnBoardingFragment() {
    }

    /**
     * Writes the static field as well as the arguments; at view creation the arguments take over.
     */
    public static Fragment newInstance(String productId) {
        productIdDeatial = productId;
        SphereOnBoardingFragment fragment = new SphereOnBoardingFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PRODUCT_ID, productId);
        fragment.setArguments(args);
        return fragment;
    }

    public void onResume() {
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.sphere_onboarding_screen, container, false);

        // Whenever arguments exist they overwrite the static, so the id shown is this instance's
        // own even if newInstance has since been called for another.
        if (getArguments() != null) {
            productIdDeatial = getArguments().getString(ARG_PRODUCT_ID);
        }

        String todoEndName = getResources().getString(R.string.string_hubble_support);
        SpannableString s = new SpannableString(todoEndName);
        // The span covers the whole title, from 0 to its length, making it black.
        s.setSpan(new ForegroundColorSpan(Color.BLACK), 0, todoEndName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        AddDeviceActivity addDeviceActivity = (AddDeviceActivity) getActivity();
        addDeviceActivity.getSupportActionBar().setTitle(s);

        // Each of these ids must exist in sphere_onboarding_screen; a missing one gives null and
        // the setText calls below throw.
        txtPairYourPhone = (TextView) view.findViewById(R.id.pairYourPhone);
        txtPlugIn = (TextView) view.findViewById(R.id.plugInPower);
        txtSpeaker = (TextView) view.findViewById(R.id.speakerMode);
        imgSphere = (ImageView) view.findViewById(R.id.sphereInstructionImage);

        // Matches "sphere" or "sphere+" ignoring case, so for example "SPHERE+" gets the Sphere
        // texts and image; any other non-null id falls to the headphones set.
        if (productIdDeatial.equalsIgnoreCase("sphere") || productIdDeatial.equalsIgnoreCase("sphere+")) {
            txtPairYourPhone.setText(getActivity().getResources().getString(R.string.string_cue_sphere_pair_phone));
            txtPlugIn.setText(getActivity().getResources().getString(R.string.string_cue_sphere_plugin_cradle));
            txtSpeaker.setText(getActivity().getResources().getString(R.string.string_cue_sphere_speaker_mode));
            imgSphere.setImageResource(R.drawable.sphere_instruction);

        } else {
            txtPairYourPhone.setText(getActivity().getResources().getString(R.string.string_cue_sphere_pair_phone_headphones));
            txtPlugIn.setText(getActivity().getResources().getString(R.string.string_cue_sphere_plugin_cradle_headphones));
            txtSpeaker.setText(getActivity().getResources().getString(R.string.string_cue_sphere_speaker_mode_headphones));
            imgSphere.setImageResource(R.drawable.sphere_headphones_instruction);
        }

        // Replaces the add-device container without adding to the back stack, so Back does not return
        // here.
        Button btnNext = (Button) view.findViewById(R.id.btnNext);
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Sets the title to the Next label in black before swapping fragments.
                String todoEndName = getResources().getString(R.string.string_button_next);
                SpannableString s = new SpannableString(todoEndName);
                s.setSpan(new ForegroundColorSpan(Color.BLACK), 0, todoEndName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                AddDeviceActivity addDeviceActivity = (AddDeviceActivity) getActivity();
                addDeviceActivity.getSupportActionBar().setTitle(s);
                getFragmentManager()
                        .beginTransaction()
                        .replace(R.id.add_device_container, BtEnableFragment.newInstance(productIdDeatial))
                        .commit();
            }
        });


        return view;
    }

}
