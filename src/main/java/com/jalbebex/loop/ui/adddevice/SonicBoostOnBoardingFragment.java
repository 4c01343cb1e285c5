/*
 * Shows setup instructions for one SonicBoost model picked by product id, then on Next replaces
 * itself with BtEnableFragment for that id. newInstance stores the id both in the arguments and in
 * the static productIdDeatial. onCreateView reads the static first and falls back to the arguments
 * only when it is null. The id then selects one set of three instruction texts and one image, and
 * the Next handler reads the static again at click time. The host must be an AddDeviceActivity,
 * whose action bar title changes on creation and on Next.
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

public class SonicBoostOnBoardingFragment extends Fragment {

    /**
     * Static, so shared by every instance: the id from the most recent newInstance call wins over
     * this instance's own arguments, and a value set for an earlier screen carries over.
     */
    static String productIdDeatial;
    private TextView txtPairYourPhone;
    private TextView txtPlugIn;
    private TextView txtSpeaker;
    private ImageView vervebudsInstructionImage;

    public SonicBoostOnBoardingFragment() {
    }

    /**
     * The id goes into both the static field and the arguments; the arguments are what remains
     * when the static is null, as it is after the class is loaded afresh.
     */
    public static Fragment newInstance(String productId) {
        productIdDeatial = productId;
        SonicBoostOnBoardingFragment fragment = new SonicBoostOnBoardingFragment();
        Bundle args = new Bundle();
        args.putString("productId", productId);
        fragment.setArguments(args);
        return fragment;
    }

    public void onResume() {
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.vervebuds500_onboarding_screen, container, false);

        String todoEndName = getResources().getString(R.string.string_hubble_support);
        SpannableString s = new SpannableString(todoEndName);
        // Colours the whole title black, because the span runs from index 0 to the string length.
        s.setSpan(new ForegroundColorSpan(Color.BLACK), 0, todoEndName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        AddDeviceActivity addDeviceActivity = (AddDeviceActivity) getActivity();
        addDeviceActivity.getSupportActionBar().setTitle(s);

        txtPairYourPhone = (TextView) view.findViewById(R.id.pairYourPhone);
        txtPlugIn = (TextView) view.findViewById(R.id.plugInPower);
        txtSpeaker = (TextView) view.findViewById(R.id.speakerMode);
        vervebudsInstructionImage = (ImageView) view.findViewById(R.id.vervebudsInstructionImage);

        // The arguments are consulted only when the static is still null; a non-null static is
        // used as is, even if it was set for another instance.
        if (productIdDeatial == null && getArguments() != null) {
            productIdDeatial = getArguments().getString("productId");
        }
        // The match ignores case; the first id uses a space and capitals while the others use
        // underscores, so for example "SONIC_BOOST_230" matches the third branch. An id matching
        // none leaves the layout's own texts and image, and a null id throws here.
        if (productIdDeatial.equalsIgnoreCase("SonicBoost 210")) {
            txtPairYourPhone.setText(getActivity().getResources().getString(R.string.string_cue_synch_bud_pair_phone_vervebuds));
            txtPlugIn.setText(getActivity().getResources().getString(R.string.string_cue_synch_bud_plug_in_power_vervebuds));
            txtSpeaker.setText(getActivity().getResources().getString(R.string.string_cue_sonic_boost_speaker_mode));
            vervebudsInstructionImage.setImageResource(R.drawable.sonicboost_210);

        } else if (productIdDeatial.equalsIgnoreCase("sonic_boost_220")) {
            txtPairYourPhone.setText(getActivity().getResources().getString(R.string.string_cue_sonic_boost_bud_pair_phone_hub450_hub550_vervebuds));
            txtPlugIn.setText(getActivity().getResources().getString(R.string.string_cue_hub450_hub550_plug_in_power));
            txtSpeaker.setText(getActivity().getResources().getString(R.string.string_cue_sonic_boost_speaker_mode));
            vervebudsInstructionImage.setImageResource(R.drawable.sonic_boost_220_instruction_image);

        } else if (productIdDeatial.equalsIgnoreCase("sonic_boost_230")) {
            txtPairYourPhone.setText(getActivity().getResources().getString(R.string.string_sonic_boost_renown_sb230_pair_phone));
            txtPlugIn.setText(getActivity().getResources().getString(R.string.string_cue_hub450_hub550_plug_in_power));
            txtSpeaker.setText(getActivity().getResources().getString(R.string.string_cue_sonic_boost_speaker_mode));
            vervebudsInstructionImage.setImageResource(R.drawable.sonic_boost_230_instruction_image);

        } else if (productIdDeatial.equalsIgnoreCase("sonic_boost_100")) {
            // The 100 model uses its own pair-phone and speaker-mode texts and shares the plug-in
            // text with the 220 and 230 branches.
            txtPairYourPhone.setText(getActivity().getResources().getString(R.string.string_cue_pust_speaker_pair_phone));
            txtPlugIn.setText(getActivity().getResources().getString(R.string.string_cue_hub450_hub550_plug_in_power));
            txtSpeaker.setText(getActivity().getResources().getString(R.string.string_cue_pust_speaker_mode));
            vervebudsInstructionImage.setImageResource(R.drawable.sonicboost_100_instruction_image);
        }

        // Next swaps the add-device container and skips the back stack, so
        // Back does not return to these instructions.
        Button btnNext = (Button) view.findViewById(R.id.btnNext);
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The action bar title is switched to the Next label, again in black, before the
                // swap.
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
