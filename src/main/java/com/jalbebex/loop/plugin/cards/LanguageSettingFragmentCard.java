/*
 * Builds the voice-prompt language spinner and keeps it in step with the pair's reported language.
 * getCardContentsView fills the parallel lists supportedLanguageCode and supportedLanguageName,
 * wraps the names in dataAdapter and selects the primary device's active language. It then calls
 * updateContentView, which sets the enabled flags and reselects the active language. A selection
 * in the spinner goes to setLanguageSettingValue, which writes the chosen code into both devices'
 * bundles, sends the selection command to each and saves both. updateContentView and
 * setLanguageSettingValue read the spinner, adapter and lists, so getCardContentsView has to run
 * first.
 */
package com.jalbebex.loop.plugin.cards;

import android.app.Fragment;
import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.jalbebex.loop.cards.BaseSubfragmentCard;
import com.jalbebex.loop.plugin.Device;
import com.jalbebex.loop.plugin.DrakeBundle;
import com.jalbebex.loop.plugin.DrakePlusProduct;
import com.jalbebex.loop.plugin.DrakeProduct;
import com.jalbebex.loop.plugin.DrakeProduct.DrakePair;
import com.jalbebex.loop.plugin.Product;
import com.jalbebex.loop.plugin.SettingBundle;
import com.jalbebex.loop.plugin.miscplugin.BuildConfig;
import com.jalbebex.loop.plugin.miscplugin.R;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Card whose spinner picks the voice-prompt language for both devices of a DrakePair. Choices come
 * from the codes the primary device reports, or the secondary's when the primary reports none.
 * Display names come from the parallel resource arrays
 * la_settings_code and la_settings_name.
 */
public class LanguageSettingFragmentCard<T extends SettingBundle> extends BaseSubfragmentCard {
    private static final String TAG = "LoopUI." + LanguageSettingFragmentCard.class.getSimpleName();
    public Context mContext;
    Spinner mLanguageSpinner;
    TextView mTextTitle;
    TextView mTextDesc;
    TextView mTextLanguageSelected;
    /**
     * Null until an inflation finds supported codes. After filtering it holds only codes that have
     * a display name, index-aligned with supportedLanguageName.
     */
    private ArrayList<String> supportedLanguageCode;
    private ArrayList<String> supportedLanguageName = null;
    /**
     * Backed by supportedLanguageName, so getPosition looks up a display name, not a code.
     */
    private ArrayAdapter<String> dataAdapter = null;
    /**
     * Each DrakePair in this class is built from this field, so when updateContentView replaces
     * it, later selections go to the new pair.
     */
    Device mDevice;

    public LanguageSettingFragmentCard(Context c, Device<?> device) {
        super(c, device, c.getResources().getString(R.string.voice_prompt_title), c.getResources().getString(R.string.voice_prompt_desc));
        mContext = c;
        mDevice = device;

    }

    @Override
    public View getCardContentsView(LayoutInflater inflater) {
        mCardView = getViewForLayout(inflater, R.layout.card_base_action);

        mTextTitle = mCardView.findViewById(android.R.id.title);
        mTextTitle.setText(getTitle());
        // A fresh, empty list is made on each inflation. If neither device reports
        // supported codes, the spinner stays empty.
        supportedLanguageName = new ArrayList<>();

        mTextDesc = mCardView.findViewById(android.R.id.text1);
        mTextDesc.setText(getDesc());

        mLanguageSpinner = mCardView.findViewById(R.id.languageSpinner);
        mTextLanguageSelected = mCardView.findViewById(android.R.id.text2);

        mLanguageSpinner.setVisibility(View.VISIBLE);
        mTextLanguageSelected.setVisibility(View.GONE);

        DrakePair drakePair = new DrakePair(mContext, mDevice);
        // If the primary device or its bundle is missing, this whole block is skipped, so no codes
        // are read from the secondary either and the spinner stays empty.
        if (drakePair.getPrimaryDevice() != null && drakePair.getPrimaryDevice().productBundle != null) {
                // supportedLanguageCode is taken from the primary device, or from the secondary
                // device when the primary reports none.
                if (drakePair.getPrimaryDevice().productBundle.supportedLanCode != null) {
                    // Copied into an ArrayList because Arrays.asList returns a fixed-size list,
                    // and the loop below removes unmatched codes from it.
                    supportedLanguageCode = new ArrayList<>(Arrays.asList(drakePair.getPrimaryDevice().productBundle.supportedLanCode));
                }
            else if (drakePair.getSecondaryDevice() != null && drakePair.getSecondaryDevice().productBundle != null
                    && drakePair.getSecondaryDevice().productBundle.supportedLanCode != null) {
                supportedLanguageCode = new ArrayList<>(Arrays.asList(drakePair.getSecondaryDevice().productBundle.supportedLanCode));
            }
            String[] languageCodeArray = mContext.getResources().getStringArray(R.array.la_settings_code);
            String[] languageNameArray = mContext.getResources().getStringArray(R.array.la_settings_name);

            if (supportedLanguageCode != null &&
                    languageCodeArray != null && languageNameArray != null) {
                // Sets capacity only; the list may end up shorter, since unmatched codes add no
                // name.
                supportedLanguageName.ensureCapacity(supportedLanguageCode.size());

                // Matching is case-insensitive and the first hit wins. Example: supported
                // ["ENUS","frFR"] against codes ["enUS","frFR","deDE"] gives names [name0, name1].
                // Supported codes with no entry are dropped, so position i of supportedLanguageName
                // matches position i of supportedLanguageCode.
                for (int i = 0; i < supportedLanguageCode.size(); i++) {
                    boolean found = false;
                    for (int j = 0; j < languageCodeArray.length; j++) {
                        if (languageCodeArray[j].compareToIgnoreCase(supportedLanguageCode.get(i)) == 0) {
                            supportedLanguageName.add(languageNameArray[j]);
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        // Removing shifts the next code into slot i, so i is stepped back to test
                        // it. Example: codes [enUS, xx, frFR] with xx unmatched: xx is removed at
                        // i=1, i drops to 0, then the loop's i++ checks frFR at 1.
                        supportedLanguageCode.remove(i--);
                    }
                }
            }
        }


        dataAdapter = new ArrayAdapter<>(mContext, R.layout.spinner_item, supportedLanguageName);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        mLanguageSpinner.setAdapter(dataAdapter);

        // Spinner also reports selections from its first layout and from setSelection, so the
        // selection calls below can lead to setLanguageSettingValue sending that language to both
        // devices.
        mLanguageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long id) {
                setLanguageSettingValue(i);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });



        Resources res = mContext.getResources();
        boolean isLanCodeSet = false;
        DrakePair pair = new DrakePair(mContext, mDevice);
        if (pair.getPrimaryDevice() != null &&
                pair.getPrimaryDevice().productBundle != null) {
            String strActiveLanCode = pair.getPrimaryDevice().productBundle.activeLanCode;
            // Stays the text for unknown when no active code is set or the code has no entry; in
            // that case getPosition below finds no match and returns -1.
            String strSelectedLanguageName = res.getString(R.string.unknown);
            if (BuildConfig.DEBUG)
                Log.d(TAG, "Active Language :- " + strActiveLanCode);
            if (strActiveLanCode != null) {
                String[] available_Languages = res.getStringArray(R.array.la_settings_code);
                if (available_Languages != null) {
                    if (BuildConfig.DEBUG) {
                        Log.d(TAG, "Available Language code :-" + available_Languages.toString());
                    }
                    int activeLanIndex = -1;
                    for (int i = 0; i < available_Languages.length; i++) {
                        // Case-insensitive match. Example: active code enus matches enUS at index
                        // 0, so the name at index 0 of la_settings_name is used.
                        if (available_Languages[i].compareToIgnoreCase(strActiveLanCode) == 0) {
                            activeLanIndex = i;
                            break;
                        }
                    }
                    if (BuildConfig.DEBUG)
                        Log.d(TAG, "activeLanIndex :- " + activeLanIndex);
                    if (activeLanIndex != -1 && activeLanIndex < available_Languages.length) {
                        String[] nameoflanguage = res.getStringArray(R.array.la_settings_name);
                        if (nameoflanguage != null && activeLanIndex < available_Languages.length) {
                            strSelectedLanguageName = nameoflanguage[activeLanIndex];
                            isLanCodeSet = true;
                            if (BuildConfig.DEBUG)
                                Log.d(TAG, "Selected Language :- " + strSelectedLanguageName);
                        }
                    }
                }
            }
            // The active language is located by display name among the supported names, so it is
            // found only if that language also survived the filtering above.
            mLanguageSpinner.setSelection(dataAdapter.getPosition(strSelectedLanguageName));
        }
        // This enablement is provisional: updateContentView, called next, sets the spinner enabled
        // again from isEnabled alone.
        if (isLanCodeSet) {
            mLanguageSpinner.setEnabled(true);
        }
        else
        {
            mLanguageSpinner.setEnabled(false);
        }
        updateContentView(getDevice());
        return mCardView;
    }


    @Override
    public void updateContentView(Device<?> device) {
        super.updateContentView(device);
        mDevice = device;
        boolean isEnabled = isEnabled(device);
        mCardView.setEnabled(isEnabled);
        // Overrides the enablement chosen at inflation from isLanCodeSet, so a connected pair with
        // an unknown active language leaves the spinner enabled.
        mLanguageSpinner.setEnabled(isEnabled);
        mCardView.findViewById(android.R.id.title).setEnabled(isEnabled);
        mCardView.findViewById(android.R.id.text1).setEnabled(isEnabled);
        mCardView.findViewById(android.R.id.text2).setEnabled(isEnabled);
        Resources res = mContext.getResources();
        DrakePair pair = new DrakePair(mContext, mDevice);
        if (pair.getPrimaryDevice() != null &&
                pair.getPrimaryDevice().productBundle != null) {

            String strActiveLanCode = pair.getPrimaryDevice().productBundle.activeLanCode;

            String strSelectedLanguageName = res.getString(R.string.unknown);

            if (strActiveLanCode != null) {

                String[] available_Languages = res.getStringArray(R.array.la_settings_code);
                if (available_Languages != null) {

                    int activeLanIndex = -1;
                    for (int i = 0; i < available_Languages.length; i++) {
                        if (available_Languages[i].compareToIgnoreCase(strActiveLanCode) == 0) {
                            activeLanIndex = i;
                            break;
                        }
                    }
                    if (BuildConfig.DEBUG)
                        Log.d(TAG, "activeLanIndex(2) :- " + activeLanIndex);
                    if (activeLanIndex != -1 && activeLanIndex < available_Languages.length) {

                        String[] nameoflanguage = res.getStringArray(R.array.la_settings_name);
                        if (nameoflanguage != null && activeLanIndex < available_Languages.length) {
                            strSelectedLanguageName = nameoflanguage[activeLanIndex];
                            // The card is made clickable only when the active code maps to a name;
                            // nothing in this method sets it back to unclickable.
                            mCardView.setClickable(true);

                            if (BuildConfig.DEBUG)
                                Log.d(TAG, "Selected Language(2) :- " + strSelectedLanguageName);
                        }

                    }
                }
            }
            // Reselects the primary's active language on each update, so a change made on the
            // device shows in the spinner after the next update.
            mLanguageSpinner.setSelection(dataAdapter.getPosition(strSelectedLanguageName));
        }
    }

    @Override
    protected void onClicked(Device<?> device) {
        super.onClicked(device);

    }

    @Override
    protected boolean isEnabled(Device<?> device) {
        DrakePair drakePair = new DrakePair(mContext, (Device) device);
        if ((drakePair.getPrimaryDevice() == null || drakePair.getPrimaryDevice().productBundle == null
                || drakePair.getPrimaryDevice().productBundle.supportedLanCode == null)
                && drakePair.getSecondaryDevice() != null && drakePair.getSecondaryDevice().productBundle != null) {
            String[] supportedLanCode = drakePair.getSecondaryDevice().productBundle.supportedLanCode;
        }
        // The result depends on the product: any non-null product that is not a DrakeProduct is
        // cast to DrakePlusProduct. Either way the device must be connected, its settings link
        // connected and no OTA running; a null product gives false.
        Product product = getProduct();
        if (product instanceof DrakeProduct) {
            DrakeProduct mProduct = (DrakeProduct) product;
            return mProduct.isConnected(device, mContext) && mProduct.isSettingsConnected(mContext, device)&& !mProduct.isOTARunning((Device) device, mContext);
        } else if (product != null) {
            DrakePlusProduct mProduct = (DrakePlusProduct) product;
            if (mProduct.isConnected(device, mContext) && mProduct.isSettingsConnected(mContext, device)&& !mProduct.isOTARunning((Device) device, mContext))
                return true;
            else
                return false;
        }
        return false;
    }

    void setLanguageSettingValue(int selectedPosition) {
        // Any exception, for example from a missing secondary device or bundle, is logged and
        // swallowed; steps already done, such as updating the primary's bundle, are not undone.
        try {
            if (supportedLanguageName != null &&
                    selectedPosition < supportedLanguageName.size()) {
                DrakePair drakePair = new DrakePair(mContext, mDevice);
                if (BuildConfig.DEBUG)
                    Log.d(TAG, " selected new language:- " + supportedLanguageCode.get(selectedPosition));

                // Both bundles are updated before the commands are sent and saved last, so the
                // stored setting holds the same code that was sent.
                drakePair.getPrimaryDevice().productBundle.activeLanCode = supportedLanguageCode.get(selectedPosition);
                drakePair.getSecondaryDevice().productBundle.activeLanCode = supportedLanguageCode.get(selectedPosition);

                DrakeProduct.sendLanguageSelectionCommand(mContext, drakePair.getPrimaryDevice(), supportedLanguageCode.get(selectedPosition));
                DrakeProduct.sendLanguageSelectionCommand(mContext, drakePair.getSecondaryDevice(), supportedLanguageCode.get(selectedPosition));
                drakePair.getPrimaryDevice().save(mContext);
                drakePair.getSecondaryDevice().save(mContext);

            }
        } catch (Exception e)
        {
            Log.e(TAG, "exception is occurred:- " + e.getMessage());
            e.printStackTrace();

        }
    }


    @Override
    protected Fragment getFragment(FragmentLauncher launcher) {
        // No fragment is supplied; the spinner on the card is the whole interface.
        return null;
    }
}
