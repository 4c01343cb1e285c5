/*
 * Shows the pairing-instructions screen of the add-device flow for one product id. newInstance
 * stores the id in a static field, so onCreateView and the Next handler read whichever id was
 * passed last, and every instance shares it. onCreateView sets a black action bar title, then
 * fills three instruction texts and one image chosen by the id. It also wires the Next button to
 * replace this screen with BtEnableFragment for the same id. A null id instead shows a toast and
 * finishes the host activity.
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
import android.widget.Toast;

import com.jalbebex.loop.plugininterface.R;
import com.jalbebex.loop.setup.BtEnableFragment;

public class VerveBuds500OnBoardingFragment extends Fragment {
    /**
     * Held in a static field rather than an argument bundle: only newInstance writes it, and
     * onCreateView and the Next click handler read it; null triggers the toast-and-finish path.
     */
    static  String productIdDeatial;
    private TextView txtPairYourPhone;
    private TextView txtPlugIn;
    private TextView txtSpeaker;
    private ImageView vervebudsInstructionImage;

    /**
     * Must be called before the fragment's view is created, because onCreateView reads the stored
     * id, not fragment arguments.
     */
    public static Fragment newInstance(String productid) {
        productIdDeatial = productid;
        return new VerveBuds500OnBoardingFragment();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.vervebuds500_onboarding_screen, container, false);
        String title = getResources().getString(2131821392);

        // The span covers index 0 to title.length(), so the whole title is drawn black whatever
        // the action bar's default text color; SPAN_EXCLUSIVE_EXCLUSIVE keeps the color from
        // spreading to text inserted at either end.
        SpannableString s = new SpannableString(title);
        s.setSpan(new ForegroundColorSpan(Color.BLACK), 0,
                title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        ((AddDeviceActivity) getActivity()).getSupportActionBar().setTitle(s);
        // The three texts and the image are looked up before the id check; each matching branch
        // below sets all four, so a matched id leaves none of them at its layout default.
        txtPairYourPhone =(TextView) view.findViewById(R.id.pairYourPhone);
        txtPlugIn =(TextView) view.findViewById(R.id.plugInPower);
        txtSpeaker =(TextView) view.findViewById(R.id.speakerMode);
        vervebudsInstructionImage = (ImageView) view.findViewById(R.id.vervebudsInstructionImage);
        // A null id means newInstance was given no id; the else branch at the end handles that
        // case.
        if(productIdDeatial != null) {
            // Ids are compared ignoring case, and the first match wins. An id matching no branch
            // keeps the layout's own text and image but still gets a working Next button. Every
            // branch sets the third text from the same string resource.
            if(productIdDeatial.equalsIgnoreCase("VerveBuds 500")){
                txtPairYourPhone.setText(getActivity().getResources().getString(2131822014));
                txtPlugIn.setText(getActivity().getResources().getString(2131822015));
                txtSpeaker.setText(getActivity().getResources().getString(2131822013));
                vervebudsInstructionImage.setImageResource(R.drawable.vervebuds_500);
            } else if(productIdDeatial.equalsIgnoreCase("vervebuds_400")){
                txtPairYourPhone.setText(getActivity().getResources().getString(2131822011));
                txtPlugIn.setText(getActivity().getResources().getString(2131822012));
                txtSpeaker.setText(getActivity().getResources().getString(2131822013));
                vervebudsInstructionImage.setImageResource(R.drawable.instruction_vervebuds_400);
            } else if(productIdDeatial.equalsIgnoreCase("vervebuds_200")){
                txtPairYourPhone.setText(getActivity().getResources().getString(2131822008));
                txtPlugIn.setText(getActivity().getResources().getString(2131822015));
                txtSpeaker.setText(getActivity().getResources().getString(2131822013));
                vervebudsInstructionImage.setImageResource(R.drawable.instruction_vervebuds_200);
            } else if(productIdDeatial.equalsIgnoreCase("vervebuds_300")){
                txtPairYourPhone.setText(getActivity().getResources().getString(2131822009));
                txtPlugIn.setText(getActivity().getResources().getString(2131822010));
                txtSpeaker.setText(getActivity().getResources().getString(2131822013));
                vervebudsInstructionImage.setImageResource(R.drawable.instruction_vervebuds_300);
            } else if(productIdDeatial.equalsIgnoreCase("vervebuds_110")){
                txtPairYourPhone.setText(getActivity().getResources().getString(2131822007));
                txtPlugIn.setText(getActivity().getResources().getString(2131822010));
                txtSpeaker.setText(getActivity().getResources().getString(2131822013));
                vervebudsInstructionImage.setImageResource(R.drawable.instruction_vervebuds_110);
            } else if(productIdDeatial.equalsIgnoreCase("vervebuds_800")){
                txtPairYourPhone.setText(getActivity().getResources().getString(2131822017));
                txtPlugIn.setText(getActivity().getResources().getString(2131822010));
                txtSpeaker.setText(getActivity().getResources().getString(2131822013));
                vervebudsInstructionImage.setImageResource(R.drawable.instruction_vervebuds_800);
            } else if(productIdDeatial.equalsIgnoreCase("vervebuds_100")){
                txtPairYourPhone.setText(getActivity().getResources().getString(2131822006));
                txtPlugIn.setText(getActivity().getResources().getString(2131822010));
                txtSpeaker.setText(getActivity().getResources().getString(2131822013));
                vervebudsInstructionImage.setImageResource(R.drawable.vervebuds_100_instruction_image);
            } else if(productIdDeatial.equalsIgnoreCase("vervebuds_120")){
                // The shared pairing string has each occurrence of the lowercase word device
                // replaced by this model's display name; String.replace is case-sensitive, so a
                // capitalised Device in the resource is left as it is.
                String textPair = getActivity().getResources().getString(2131821535);
                txtPairYourPhone.setText(textPair.replace("device","VerveBuds 120"));
                txtPlugIn.setText(getActivity().getResources().getString(2131822010));
                txtSpeaker.setText(getActivity().getResources().getString(2131822013));
                vervebudsInstructionImage.setImageResource(R.drawable.instruction_vervebuds_120);
            }else if(productIdDeatial.equalsIgnoreCase("vervebuds_150")){
                String textPair = getActivity().getResources().getString(2131821535);
                txtPairYourPhone.setText(textPair.replace("device","VerveBuds 150"));
                txtPlugIn.setText(getActivity().getResources().getString(2131822010));
                txtSpeaker.setText(getActivity().getResources().getString(2131822013));
                // This id and the next one share the same instruction image resource.
                vervebudsInstructionImage.setImageResource(R.drawable.instruction_vervebuds_150_250);
            }
            else if(productIdDeatial.equalsIgnoreCase("vervebuds_250")){
                String textPair = getActivity().getResources().getString(2131821535);
                txtPairYourPhone.setText(textPair.replace("device","VerveBuds 250"));
                txtPlugIn.setText(getActivity().getResources().getString(2131822010));
                txtSpeaker.setText(getActivity().getResources().getString(2131822013));
                vervebudsInstructionImage.setImageResource(R.drawable.instruction_vervebuds_150_250);
            }
            else if(productIdDeatial.equalsIgnoreCase("motobuds_charge")){
                String textPair = getActivity().getResources().getString(2131821535);
                txtPairYourPhone.setText(textPair.replace("device","Motobuds Charge"));
                txtPlugIn.setText(getActivity().getResources().getString(2131822010));
                txtSpeaker.setText(getActivity().getResources().getString(2131822013));
                vervebudsInstructionImage.setImageResource(R.drawable.instruction_motobuds_charge);
            }
            else if(productIdDeatial.equalsIgnoreCase("motobuds_anc")){
                String textPair = getActivity().getResources().getString(2131821535);
                txtPairYourPhone.setText(textPair.replace("device","Motobuds ANC"));
                txtPlugIn.setText(getActivity().getResources().getString(2131822010));
                txtSpeaker.setText(getActivity().getResources().getString(2131822013));
                vervebudsInstructionImage.setImageResource(R.drawable.instruction_motobuds_anc);
            }
            // The button is wired only when an id is present; a null id never reaches this line.
            Button btnNext = (Button) view.findViewById(R.id.btnNext);

            btnNext.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads the resources when the click happens and sets a new black title before
                    // switching screens, the same way onCreateView set the first title.
                    String title = getResources().getString(2131820610);

                    SpannableString s = new SpannableString(title);
                    s.setSpan(new ForegroundColorSpan(Color.BLACK), 0,
                            title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    ((AddDeviceActivity) getActivity()).getSupportActionBar().setTitle(s);
                    // This replaces the add-device container and adds nothing to the back stack, so
                    // Back does not return to this screen.
                    getFragmentManager().beginTransaction()
                            .replace(R.id.add_device_container, BtEnableFragment.newInstance(productIdDeatial)).commit();
                }
            });
        } else {
            // Shows a short toast from a string resource and closes the host activity; the
            // inflated view is still returned below.
            Toast.makeText(getActivity(), 2131821562, Toast.LENGTH_SHORT).show();
            getActivity().finish();
        }
        return view;
    }
}
