/*
 * Shows an equalizer preset card for a paired device and the fragment where the preset is chosen.
 * The card reads the primary device's EQ mode setting, picks the video or music preset that
 * matches it, and shows that preset's name from eq_setting_name_array. getFragment passes the
 * title, device and product to EQSettingFragment in its arguments. The fragment's NumberPicker and
 * music/video radio group keep two 0-based indices and a mode flag. Each change writes the mode or
 * both presets, stored 1-based, to both devices of the DrakePair, sends setting commands to them
 * and saves them.
 */
package com.jalbebex.loop.plugin.cards;

import android.app.Fragment;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.jalbebex.loop.cards.BaseSubfragmentCard;
import com.jalbebex.loop.device.EnableState;
import com.jalbebex.loop.plugin.Device;
import com.jalbebex.loop.plugin.DrakeBundle;
import com.jalbebex.loop.plugin.DrakePlusProduct;
import com.jalbebex.loop.plugin.DrakeProduct;
import com.jalbebex.loop.plugin.Product;
import com.jalbebex.loop.plugin.SettingBundle;
import com.jalbebex.loop.plugin.miscplugin.BuildConfig;
import com.jalbebex.loop.plugin.miscplugin.R;

import java.lang.reflect.Field;

/**
 * The base constructor receives the title and description from string resources, and getTitle and
 * getDesc read them back when the card's view is built.
 */
public class EQSettingFragmentCard<T extends SettingBundle> extends BaseSubfragmentCard {

    @SuppressWarnings("unused")
    private static final String TAG = "LoopUI."
            + EQSettingFragmentCard.class.getSimpleName();

    /**
     * Kept so that resources can be resolved and a DrakePair can be rebuilt each time the card's
     * contents are drawn.
     */
    public Context mContext;
    /**
     * getCardContentsView and getEqModeValue build their DrakePair from this device, while
     * updateContentView uses the device it is passed.
     */
    Device mDevice = null;

    TextView mTextTitle;
    TextView mTextDesc;
    /**
     * Holds the name of the current preset, shown in the layout's android.R.id.text2 view.
     */
    TextView mTextMusicMode;

    public EQSettingFragmentCard(Context context, Device<?> product) {
        super(context, product, context.getResources().
                        getString(R.string.eq_settings_title),
                context.getResources().getString(R.string.eq_settings_desc));
        mContext = context;
        mDevice = product;
    }

    @Override
    public View getCardContentsView(LayoutInflater mInflater) {
        // card_base_action supplies the android.R.id.title, text1 and text2 views that this method
        // and updateContentView look up.
        mCardView = getViewForLayout(mInflater, R.layout.card_base_action);
        mTextTitle =  mCardView.findViewById(android.R.id.title);
        mTextTitle.setText(getTitle());
        mTextMusicMode =  mCardView.findViewById(android.R.id.text2);

        Resources resources = mContext.getResources();
        DrakeProduct.DrakePair pair = new DrakeProduct.DrakePair(mContext,
                mDevice);

        // The preset name and description are set only when a primary device with a settings
        // bundle exists. Otherwise mTextDesc stays null and text1 keeps whatever the layout gives
        // it.
        if(pair.getPrimaryDevice() != null &&
                pair.getPrimaryDevice().productBundle != null) {
            int brightnessValue;
            // The EQ mode decides which setting key is read. Presets are stored 1-based, so 1 is
            // subtracted to get an array index: a stored 3 gives index 2, the third name in
            // eq_setting_name_array.
            if (getEqModeValue()) {
                brightnessValue = pair.getPrimaryDevice().productBundle
                        .getIntSetting(resources.getString(R.string.drake_setting_video_eq_preset)) - 1;
            }else {
                brightnessValue = pair.getPrimaryDevice().productBundle
                        .getIntSetting(resources.getString(R.string.drake_setting_eq_preset)) - 1;

            }
            // An index outside the name array, such as -1 from a stored 0, throws inside this try;
            // the catch then clears the text instead of failing the card.
            try {
                String equalizerArray[] = resources.getStringArray(R.array.eq_setting_name_array);
                mTextMusicMode.setText(equalizerArray[brightnessValue]);
            }catch(Exception e){
                if(mTextMusicMode != null)
                    mTextMusicMode.setText("");
            }

            mTextDesc =  mCardView.findViewById(android.R.id.text1);
            mTextDesc.setText(getDesc());
        }

        // A tap on the whole card goes to onClicked with the device known to the base class.
        mCardView.setClickable(true);
        mCardView.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                onClicked(getDevice());
            }
        });
        // Applies the enabled state and refreshes the preset name once while the view is being
        // created.
        updateContentView(getDevice());
        return mCardView;
    }

    /**
     * Returns true when the video EQ mode is enabled on the primary device.
     */
    public boolean getEqModeValue(){
        // Rebuilds the pair on every call, so it always reads the primary device's current bundle.
        // ENABLING counts as video mode, the same as ENABLED.
        Resources resources = mContext.getResources();
        DrakeProduct.DrakePair pair = new DrakeProduct.DrakePair(mContext,
                mDevice);
        EnableState currentState = null;
        currentState = pair.getPrimaryDevice().productBundle
                .getEnableSetting(resources.getString(R.string.drake_setting_eq_mode));
        Log.d(TAG, "getEqModeValue (Mode status-1):- "+currentState);
        return currentState == EnableState.ENABLED || currentState ==
                EnableState.ENABLING;
    }
    /**
     * Enables or disables the card and its three text views together. It then refreshes the preset
     * name, returning early with the text unchanged when the pair has no primary device or bundle.
     */
    @Override
    public void updateContentView(Device<?> device) {
        super.updateContentView(device);
        boolean enabled = isEnabled(device);
        mCardView.setEnabled(enabled);
        View textView = mCardView.findViewById(android.R.id.title);
        textView.setEnabled(enabled);
        textView = mCardView.findViewById(android.R.id.text1);
        textView.setEnabled(enabled);
        textView = mCardView.findViewById(android.R.id.text2);
        textView.setEnabled(enabled);

        Resources resources = mContext.getResources();
        DrakeProduct.DrakePair pair = new DrakeProduct.DrakePair(mContext,
                (Device) device);

        if(pair.getPrimaryDevice() == null ||
                pair.getPrimaryDevice().productBundle == null) {
            return;
        }

        int brightnessValue;
        if (getEqModeValue()) {
            brightnessValue = pair.getPrimaryDevice().productBundle
                    .getIntSetting(resources.getString(R.string.drake_setting_video_eq_preset));
        }else {
            brightnessValue = pair.getPrimaryDevice().productBundle
                    .getIntSetting(resources.getString(R.string.drake_setting_eq_preset));
        }
        // Converts the stored 1-based preset to a 0-based index for the name array, as
        // getCardContentsView does.
        brightnessValue = brightnessValue - 1 ;
        try {
            String equalizerArray[] = resources.getStringArray(R.array.eq_setting_name_array);
            mTextMusicMode.setText(equalizerArray[brightnessValue]);
            // The view is made visible only after a name was set. On failure the text is cleared
            // but the visibility is left as it was.
            mTextMusicMode.setVisibility(View.VISIBLE);
        }catch(Exception e){
            if(mTextMusicMode != null)
                mTextMusicMode.setText("");
        }

    }

    @Override
    protected void onClicked(Device<?> device) {
        super.onClicked(device);
    }

    /**
     * Returns true only when the device is connected, its settings link is connected and no OTA
     * update is running. A null product gives false, and any product that is not a DrakeProduct is
     * cast to DrakePlusProduct.
     */
    @Override
    protected boolean isEnabled(Device<?> device) {
        boolean retval = false;
        Product product = getProduct();
        if (product != null) {
            if (product instanceof DrakeProduct) {
                DrakeProduct newProduct = (DrakeProduct) product;
                retval = (newProduct.isConnected(device, mContext)
                        && newProduct.isSettingsConnected(mContext, device))
                        && newProduct.isOTARunning((Device) device, mContext) == false;
            } else {
                DrakePlusProduct drakePlus = (DrakePlusProduct) product;
                retval = (drakePlus.isConnected(device, mContext)
                        && drakePlus.isSettingsConnected(mContext, device))
                        && drakePlus.isOTARunning((Device) device, mContext) == false;
            }
        }
        return retval;
    }


    /**
     * The device and product travel as serializable arguments and are read back in onCreateView.
     * The title given to setTitle is the equalizer string, not the card title.
     */
    @Override
    protected android.app.Fragment getFragment(FragmentLauncher launcher) {
        EQSettingFragment fr = new EQSettingFragment();
        Bundle args = new Bundle();
        args.putString(EQSettingFragment.ARG_TITLE, getTitle());
        args.putSerializable(EQSettingFragment.ARG_DEVICE, getDevice());
        args.putSerializable(EQSettingFragment.ARG_PRODUCT, getProduct());
        fr.setTitle(mContext.getResources().getString(R.string.equalizer));
        fr.setArguments(args);
        return fr;
    }

    /**
     * Edits the EQ preset and the music/video mode. The picker value is always a direct index into
     * eq_setting_name_array and its matching description and image arrays.
     */
    public static class EQSettingFragment<T extends SettingBundle> extends Fragment {

        /**
         * Shared argument keys used both by getFragment when packing the Bundle and by
         * onCreateView when unpacking it.
         */
        public static String ARG_TITLE = "title";
        public static String ARG_DEVICE = "device";
        public static String ARG_PRODUCT = "product";
        private Product mProduct;
        private Device<T> mDevice;
        private View mView;
        private NumberPicker mEQSettingsPicker;
        /**
         * The two 0-based preset indices are written to the devices together on every change, so
         * switching mode keeps the other mode's preset.
         */
        private int mMusicEqIndex = 0;
        private int mVideoEqIndex = 0;
        /**
         * Decides which index updateEqSettingUI overwrites and which index
         * getEqSettingValue(false) returns.
         */
        private boolean isVideoEq = false;
        String mtitle = null;
        private RadioButton mRadioMusicButton;
        private RadioButton mRadioVideoButton;
        private RadioGroup mRadioGroup;

        public void setTitle(String title) {
            mtitle = title;
        }

        public String getTitle() {
            return mtitle;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            Bundle args = getArguments();
            args.getString(ARG_TITLE);
            // The device must be restored before any DrakePair is built, because every setting
            // read and write below goes through mDevice.
            mDevice = (Device) args.getSerializable(ARG_DEVICE);
            mProduct = (Product) args.getSerializable(ARG_PRODUCT);

            // Assumes the host activity is an AppCompatActivity with a support action bar. The bar
            // gets the equalizer title, a red background, no elevation and an up arrow.
            getResources();
            ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(true);
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(getResources().getString(R.string.equalizer));
            ((AppCompatActivity) getActivity()).getSupportActionBar().setElevation(0);
            ((AppCompatActivity) getActivity()).getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.red_actionbar)));
            ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_CUSTOM);
            ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            mView = inflater.inflate(R.layout.fragment_eq_setting, container, false);

            ArrayAdapter<CharSequence> sAdapter = ArrayAdapter.createFromResource(getActivity(),
                    R.array.eq_setting_name_array, R.layout.spinner_drop_title);
            sAdapter.setDropDownViewResource(R.layout.spinner_drop_list);

            // The picker's range is 0 to length-1 over the same name array, so its value can index
            // the name, description and image arrays directly.
            final String[] values = getResources().getStringArray(R.array.eq_setting_name_array);
            mEQSettingsPicker = (NumberPicker) mView.findViewById(R.id.string_picker);
            mEQSettingsPicker.setMinValue(0);
            mEQSettingsPicker.setMaxValue(values.length - 1);
            mEQSettingsPicker.setDisplayedValues(values);
            // Keeps the picker's inner text field from taking focus, so the soft keyboard does not
            // open on it.
            mEQSettingsPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
            mEQSettingsPicker.setWrapSelectorWheel(false);
            // The setting is written only when scrolling comes to rest. A fling therefore sends
            // one value to the devices rather than each value it passes.
            mEQSettingsPicker.setOnScrollListener(new NumberPicker.OnScrollListener() {
                @Override
                public void onScrollStateChange(NumberPicker view, int scrollState) {
                    if (scrollState == SCROLL_STATE_IDLE) {
                        updateEqSettingUI(mEQSettingsPicker.getValue());
                    }
                }
            });
            setNumberpickerTextColour(mEQSettingsPicker);

            TextView tvToggleText = (TextView) mView.findViewById(R.id.audio_mode_tv);
            mRadioGroup = (RadioGroup) mView.findViewById(R.id.mode_toggle_button_group);
            mRadioMusicButton = (RadioButton) mView.findViewById(R.id.music_mode_button);
            mRadioVideoButton = (RadioButton) mView.findViewById(R.id.video_mode_button);
            // Switching mode writes the new mode to both devices, reloads that mode's stored
            // preset into the picker and swaps the orange highlight between the two buttons.
            mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    if(checkedId == R.id.music_mode_button){
                        isVideoEq = false;
                        updateEqSettingMode(isVideoEq);
                        mRadioMusicButton.setBackgroundColor(getResources().getColor(R.color.orange));
                        mRadioVideoButton.setBackgroundColor(getResources().getColor(R.color.white));
                    }else if (checkedId == R.id.video_mode_button){
                        isVideoEq = true;
                        updateEqSettingMode(isVideoEq);
                        mRadioVideoButton.setBackgroundColor(getResources().getColor(R.color.orange));
                        mRadioMusicButton.setBackgroundColor(getResources().getColor(R.color.white));
                    }
                }
            });

            // The radio listener is registered above, so checking a button that was not already
            // checked also runs updateEqSettingMode and writes the mode back. updateEqSettingUI
            // then writes both presets before the picker is moved.
            setEQSetingsModeStatus(getEqModeValue());
            int position = getEqSettingValue(true);
            updateEqSettingUI(position);
            mEQSettingsPicker.setValue(position);

            return mView;
        }

        /**
         * Recolors and enlarges the picker text by reflecting into NumberPicker's private
         * mSelectorWheelPaint. getDeclaredField looks only at the runtime class itself, so a
         * missing field is caught and the default look is kept. The paint size is 25 times the
         * display density in pixels, and the child text is 25 sp.
         */
        private void setNumberpickerTextColour(NumberPicker npicker) {
            final int count = npicker.getChildCount();
            int c = getResources().getColor(R.color.verve_orange_dark);
            for (int i = 0; i < count; i++) {
                View child = npicker.getChildAt(i);
                try {
                    Field selectorWheelPaintField = npicker.getClass()
                            .getDeclaredField("mSelectorWheelPaint");
                    selectorWheelPaintField.setAccessible(true);
                    ((Paint) selectorWheelPaintField.get(npicker)).setColor(c);
                    ((Paint) selectorWheelPaintField.get(npicker)).setTextSize(getResources().getDisplayMetrics().density * 25);
                    ((EditText) child).setTextColor(c);
                    ((EditText) child).setTextSize(25);
                } catch (NoSuchFieldException e) {
                } catch (IllegalAccessException e) {
                } catch (IllegalArgumentException e) {
                }
            }
            // Redraws the wheel so the changed paint takes effect at once.
            npicker.invalidate();
        }


        @Override
        public void onHiddenChanged(boolean hidden) {
            super.onHiddenChanged(hidden);
        }

        /**
         * Null-checked because it can run from the mode listener, which may fire before the picker
         * reference is assigned.
         */
        private void updateEqSettingPicker(int position) {
            if (mEQSettingsPicker != null){
                mEQSettingsPicker.setValue(position);
            }
        }

        /**
         * Stores the chosen position in the current mode's index, shows the matching description
         * and writes both indices to the devices. It then swaps the image through two animations.
         */
        private void updateEqSettingUI(final int position) {
            final Resources res = getResources();
            if (isVideoEq) {
                mVideoEqIndex = position;
            } else {
                mMusicEqIndex = position;
            }
            // The TypedArray is recycled right after the single read, as its API requires.
            TypedArray typedArray = res.obtainTypedArray(R.array.eq_setting_value_desc_res_array);
            String desc = typedArray.getString(position);
            typedArray.recycle();
            ((TextView) mView.findViewById(R.id.eq_setting_details)).setText(desc);
            // Both presets are sent each time, so the other mode's value on the devices is
            // rewritten with its cached index.
            setEqSettingValue(mVideoEqIndex, mMusicEqIndex);

            final ImageView image = (ImageView) mView.findViewById(R.id.eq_setting_image);
            final Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.rotate_down);
            // As soon as rotate_down starts, the new image for this position is set and rotate_up
            // is started on the same view.
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    TypedArray typedArray = res.obtainTypedArray(R.array.eq_setting_value_image_res_array);
                    Drawable drawable = typedArray.getDrawable(position);
                    typedArray.recycle();
                    image.setImageDrawable(drawable);

                    Animation upAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.rotate_up);
                    image.startAnimation(upAnim);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            image.startAnimation(anim);
        }

        /**
         * The mode is written to the devices first. The preset is then chosen by the isVideoEq
         * field, which the radio listener has already set.
         */
        private void updateEqSettingMode(boolean isVideoEq) {
            setEqModeValue(isVideoEq);
            int position = getEqSettingValue(false);
            updateEqSettingUI(position);
            updateEqSettingPicker(position);
        }

        /**
         * Sets the field and the checked button from the device's stored mode, with the same
         * orange/white highlight that the radio listener uses.
         */
        private void setEQSetingsModeStatus(boolean isVideoEq){
            if (isVideoEq) {
                this.isVideoEq = true;
                mRadioVideoButton.setChecked(true);
                mRadioMusicButton.setBackgroundColor(getResources().getColor(R.color.white));
                mRadioVideoButton.setBackgroundColor(getResources().getColor(R.color.orange));
            }else {
                this.isVideoEq = false;
                mRadioMusicButton.setChecked(true);
                mRadioMusicButton.setBackgroundColor(getResources().getColor(R.color.orange));
                mRadioVideoButton.setBackgroundColor(getResources().getColor(R.color.white));
            }
        }

        /**
         * Stores the video/music EQ mode on both devices of the pair and sends it to them.
         */
        public void setEqModeValue(boolean isVideoEq) {
            // Writes the mode to both devices, sends their bundles and saves them. Any exception,
            // for example a pair without a secondary device, is only printed, and writes already
            // made to the first bundle remain.
            try {
                Resources resources = getResources();
                DrakeProduct.DrakePair pair = new DrakeProduct.DrakePair(getActivity(), (Device) mDevice);
                if(isVideoEq == true) {
                    pair.getPrimaryDevice().productBundle
                    .setEnableSetting(resources.getString(R.string.drake_setting_eq_mode), EnableState.ENABLED);
                    pair.getSecondaryDevice().productBundle
                            .setEnableSetting(resources.getString(R.string.drake_setting_eq_mode), EnableState.ENABLED);
                }else{
                    pair.getPrimaryDevice().productBundle
                            .setEnableSetting(resources.getString(R.string.drake_setting_eq_mode), EnableState.DISABLED);
                    pair.getSecondaryDevice().productBundle
                            .setEnableSetting(resources.getString(R.string.drake_setting_eq_mode), EnableState.DISABLED);
                }
                DrakeProduct.sendSettingCommand(getActivity(), pair.getPrimaryDevice(), (SettingBundle) pair.getPrimaryDevice().productBundle);
                DrakeProduct.sendSettingCommand(getActivity(), pair.getSecondaryDevice(), (SettingBundle) pair.getSecondaryDevice().productBundle);
                pair.getPrimaryDevice().save(getActivity());
                pair.getSecondaryDevice().save(getActivity());
            } catch (Exception e) {
                System.out.println("Exception:-"+e);
            }

        }

        /**
         * Returns true when the video EQ mode is enabled on the primary device.
         */
        public boolean getEqModeValue(){
            // Same rule as the card's method: ENABLED or ENABLING on the primary device means
            // video mode.
            Resources resources = getResources();
            DrakeProduct.DrakePair pair = new DrakeProduct.DrakePair(getActivity(), (Device) mDevice);
            EnableState currentState = null;
            currentState = pair.getPrimaryDevice().productBundle
                    .getEnableSetting(resources.getString(R.string.drake_setting_eq_mode));
            Log.d(TAG, "getEqModeValue (Mode status):- "+currentState);
            return currentState == EnableState.ENABLED || currentState == EnableState.ENABLING;
        }

        /**
         * Both branches reload both cached indices from the primary device, converting 1-based to
         * 0-based. With true the position follows the device's mode; with false it follows
         * isVideoEq. Only the returned position is clamped to 0. For example, a stored 0 gives -1
         * and returns 0, while the other index keeps -1 and is later written back as 0.
         */
        public int getEqSettingValue(boolean ismode) {
            Resources res = getResources();
            int position;
            DrakeProduct.DrakePair pair = new DrakeProduct.DrakePair(getActivity(), (Device) mDevice);

            if (ismode) {
                mVideoEqIndex = pair.getPrimaryDevice().productBundle
                        .getIntSetting(res.getString(R.string.drake_setting_video_eq_preset))
                        - 1;
                mMusicEqIndex= pair.getPrimaryDevice().productBundle
                        .getIntSetting(res.getString(R.string.drake_setting_eq_preset))
                        - 1;
                if (getEqModeValue()) {
                    position = mVideoEqIndex;
                    if (BuildConfig.DEBUG)
                        Log.d(TAG, "getting video equalizer :- " + position);
                } else {
                    position = mMusicEqIndex;
                    if (BuildConfig.DEBUG)
                        Log.d(TAG, "got audio equalizer" + position);
                }
                final String[] values = res.getStringArray(R.array.eq_setting_name_array);
                // Indices out of range, and 0 itself, return 0, the first preset.
                if (position <= 0 || position >= values.length) {
                    position = 0;
                }
            } else {
                mVideoEqIndex = pair.getPrimaryDevice().productBundle
                        .getIntSetting(res.getString(R.string.drake_setting_video_eq_preset))
                        - 1;
                mMusicEqIndex= pair.getPrimaryDevice().productBundle
                        .getIntSetting(res.getString(R.string.drake_setting_eq_preset))
                        - 1;
                position = isVideoEq ? mVideoEqIndex : mMusicEqIndex;
                final String[] values = res.getStringArray(R.array.eq_setting_name_array);
                // Here only negative or too-large indices fall back to 0.
                if (position < 0 || position >= values.length) position = 0;
                if (BuildConfig.DEBUG)
                    Log.d(TAG, "isVideoEq :- " + isVideoEq + " Position :- " + position);
            }

            return position;
        }

        /**
         * Converts both indices back to 1-based before storing them, so index 2 is written as 3.
         * Both devices get the same values, are sent their bundles and are saved. Exceptions are
         * printed and otherwise ignored.
         */
        private void setEqSettingValue(int videoMode, int musicMode) {
            try {
                Resources resources = getResources();
                DrakeProduct.DrakePair pair = new DrakeProduct.DrakePair(getActivity(),
                        (Device) mDevice);
                pair.getPrimaryDevice().productBundle
                        .setIntSetting(resources.getString(R.string.drake_setting_video_eq_preset),
                                videoMode + 1);
                pair.getSecondaryDevice().productBundle
                        .setIntSetting(resources.getString(R.string.drake_setting_video_eq_preset),
                                videoMode + 1);
                pair.getPrimaryDevice().productBundle
                        .setIntSetting(resources.getString(R.string.drake_setting_eq_preset), musicMode + 1);
                pair.getSecondaryDevice().productBundle
                        .setIntSetting(resources.getString(R.string.drake_setting_eq_preset), musicMode + 1);
                DrakeProduct.sendSettingCommand(getActivity(), pair.getPrimaryDevice(), (SettingBundle) pair.getPrimaryDevice().productBundle);
                DrakeProduct.sendSettingCommand(getActivity(), pair.getSecondaryDevice(), (SettingBundle) pair.getSecondaryDevice().productBundle);
                pair.getPrimaryDevice().save(getActivity());
                pair.getSecondaryDevice().save(getActivity());
            } catch (Exception e) {
                System.out.println("Execption" + e);
            }
        }

    }
}
