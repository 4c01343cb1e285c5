/*
 * Shows pairing instructions with a title, text and image, and on Next pushes
 * MaskfoneInsertFragment onto the back stack. Reached from the onboarding slides, this leaves two
 * back-stack entries. The host must be AddDeviceActivity, because the action-bar title is set
 * through a cast to it.
 */
package com.jalbebex.loop.ui.adddevice;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalbebex.loop.plugininterface.R;

public class MaskfonePairingFragment extends Fragment {
    static String productIdDeatial;
    private TextView txtPairYourPhone, txtPairingInstruction;
    private ImageView maskInstructionImage;


    /**
     * Saves the id in a static field shared by all instances, then returns a fragment with no
     * arguments.
     */
    public static Fragment newInstance(String productId) {
        productIdDeatial = productId;
        return new MaskfonePairingFragment();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.maskfone_pairing_screen, container, false);
        String actionBarTitle = getResources().getString(2131821392);
        SpannableString titleString = new SpannableString(actionBarTitle);
        titleString.setSpan(new ForegroundColorSpan(Color.BLACK), 0, actionBarTitle.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ((AddDeviceActivity) getActivity()).getSupportActionBar().setTitle(titleString);
        txtPairYourPhone = (TextView) v.findViewById(R.id.pairMaskFone);
        txtPairingInstruction = (TextView) v.findViewById(R.id.maskParingMessage);
        maskInstructionImage = (ImageView) v.findViewById(R.id.maskInstructionImage);
        txtPairYourPhone.setText(getActivity().getResources().getString(2131821697));
        String pairDevice = getActivity().getResources().getString(2131821535);
        // Replaces the text set two lines above with the second string, with each case-sensitive
        // "device" replaced.
        txtPairYourPhone.setText(pairDevice.replace("device", "Maskfone"));
        txtPairingInstruction.setText(getActivity().getResources().getString(2131820688));
        maskInstructionImage.setImageResource(R.drawable.instruction_maskfone);

        Button btnMaskNext = (Button) v.findViewById(R.id.btnMaskNext);

        btnMaskNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Fragment.instantiate builds the class through its no-argument constructor with
                // no arguments set, and the result is cast back to the concrete type.
                MaskfoneInsertFragment mMaskfoneInsertFragment = (MaskfoneInsertFragment) Fragment.instantiate(getActivity(), MaskfoneInsertFragment.class.getName());
                // This adds a second back-stack entry after the onboarding one, so back from the
                // insert screen closes AddDeviceActivity instead of popping, because onBackPressed
                // pops only when exactly one entry exists.
                getFragmentManager().beginTransaction().replace(R.id.add_device_container, mMaskfoneInsertFragment).addToBackStack(null).commit();
            }
        });

        return v;
    }
}
