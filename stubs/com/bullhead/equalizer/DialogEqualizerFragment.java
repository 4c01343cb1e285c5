// Stand-in for com.bullhead.equalizer.DialogEqualizerFragment (library not served by any
// registry). A dialog with one slider per band of the Equalizer on the given audio session, a
// preset spinner, and bass-boost and loudness sliders. Every change goes to the audio effects and
// into Settings.equalizerModel; a model left from an earlier dialog is applied when it opens,
// otherwise the bands start flat.
package com.bullhead.equalizer;

import android.content.res.ColorStateList;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.LoudnessEnhancer;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;
import java.util.List;

public class DialogEqualizerFragment extends DialogFragment {
    private static final String TAG = "DialogEqualizer";
    /** Bass slider 0..100 maps to BassBoost strength 0..1000. */
    private static final int BASS_STEP = 10;
    /** Loudness slider 0..100 maps to a target gain of 0..1000 mB. */
    private static final int LOUDNESS_STEP = 10;

    private Equalizer mEqualizer;
    private BassBoost mBassBoost;
    private LoudnessEnhancer mLoudnessEnhancer;
    private int mAudioSessionId;
    private int mThemeColor;
    private int mTextColor;
    private int mAccentAlpha;
    private int mDarkColor;
    private int mAccentColor;

    private final List<SeekBar> mBandBars = new ArrayList<>();
    private Spinner mPresets;
    private short mMinLevel;

    public static Builder newBuilder(Equalizer equalizer, BassBoost bassBoost,
            LoudnessEnhancer loudnessEnhancer) {
        return new Builder(equalizer, bassBoost, loudnessEnhancer);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.eqdlg_dialog, container, false);
        if (mEqualizer == null) {
            mEqualizer = new Equalizer(0, mAudioSessionId);
        }
        mEqualizer.setEnabled(true);
        if (Settings.equalizerModel == null) {
            Settings.equalizerModel = new EqualizerModel();
        }
        final EqualizerModel model = Settings.equalizerModel;

        root.setBackgroundColor(mThemeColor);
        TextView title = root.findViewById(R.id.eqdlg_title);
        title.setBackgroundColor(mDarkColor);
        title.setTextColor(mThemeColor);
        ((TextView) root.findViewById(R.id.eqdlg_bass_label)).setTextColor(mTextColor);
        ((TextView) root.findViewById(R.id.eqdlg_loudness_label)).setTextColor(mTextColor);

        short bands = mEqualizer.getNumberOfBands();
        short[] range = mEqualizer.getBandLevelRange();
        mMinLevel = range[0];
        if (model.getSeekbarpos().length != bands) {
            // No earlier state for these bands: start flat (0 mB on every band).
            int[] positions = new int[bands];
            for (short b = 0; b < bands; b++) {
                positions[b] = -mMinLevel;
            }
            model.setSeekbarpos(positions);
        }

        LinearLayout bandList = root.findViewById(R.id.eqdlg_bands);
        mBandBars.clear();
        for (short b = 0; b < bands; b++) {
            final short band = b;
            View row = inflater.inflate(R.layout.eqdlg_band, bandList, false);
            TextView freq = row.findViewById(R.id.eqdlg_band_freq);
            freq.setTextColor(mTextColor);
            freq.setText(frequencyLabel(mEqualizer.getCenterFreq(band) / 1000));
            SeekBar bar = row.findViewById(R.id.eqdlg_band_level);
            tint(bar);
            bar.setMax(range[1] - range[0]);
            bar.setProgress(model.getSeekbarpos()[band]);
            bar.setOnSeekBarChangeListener(new BarListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    mEqualizer.setBandLevel(band, (short) (progress + mMinLevel));
                    model.getSeekbarpos()[band] = progress;
                    if (fromUser) {
                        mPresets.setSelection(0);
                        model.setPresetPos(0);
                    }
                }
            });
            mBandBars.add(bar);
            bandList.addView(row);
        }

        List<String> presetNames = new ArrayList<>();
        presetNames.add(getString(R.string.eqdlg_preset_custom));
        for (short p = 0; p < mEqualizer.getNumberOfPresets(); p++) {
            presetNames.add(mEqualizer.getPresetName(p));
        }
        mPresets = root.findViewById(R.id.eqdlg_presets);
        mPresets.setBackgroundColor(mAccentAlpha);
        mPresets.setAdapter(new ArrayAdapter<>(inflater.getContext(),
                android.R.layout.simple_spinner_dropdown_item, presetNames));
        mPresets.setSelection(Math.min(model.getPresetPos(), presetNames.size() - 1));
        mPresets.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                model.setPresetPos(position);
                if (position > 0) {
                    usePreset((short) (position - 1));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        if (model.getPresetPos() > 0) {
            usePreset((short) (model.getPresetPos() - 1));
        } else {
            for (short b = 0; b < bands; b++) {
                mEqualizer.setBandLevel(b, (short) (model.getSeekbarpos()[b] + mMinLevel));
            }
        }

        SeekBar bass = root.findViewById(R.id.eqdlg_bass);
        tint(bass);
        if (mBassBoost != null) {
            mBassBoost.setEnabled(true);
            applyBass(model, model.getBassPosition());
            bass.setProgress(model.getBassPosition());
            bass.setOnSeekBarChangeListener(new BarListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    applyBass(model, progress);
                }
            });
        } else {
            bass.setVisibility(View.GONE);
            root.findViewById(R.id.eqdlg_bass_label).setVisibility(View.GONE);
        }

        SeekBar loudness = root.findViewById(R.id.eqdlg_loudness);
        tint(loudness);
        if (mLoudnessEnhancer != null) {
            mLoudnessEnhancer.setEnabled(true);
            applyLoudness(model, model.getLoudPosition());
            loudness.setProgress(model.getLoudPosition());
            loudness.setOnSeekBarChangeListener(new BarListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    applyLoudness(model, progress);
                }
            });
        } else {
            loudness.setVisibility(View.GONE);
            root.findViewById(R.id.eqdlg_loudness_label).setVisibility(View.GONE);
        }
        Log.d(TAG, "Equalizer on session " + mAudioSessionId + " with " + bands + " bands");
        return root;
    }

    private String frequencyLabel(int hz) {
        return hz < 1000 ? getString(R.string.eqdlg_band_hz, hz)
                : getString(R.string.eqdlg_band_khz, hz / 1000f);
    }

    /**
     * Bars and thumbs in the accent colour, or in the dark colour when the accent is the theme
     * background's own; the unfilled track in the text colour. So both show on the background.
     */
    private void tint(SeekBar bar) {
        int color = mAccentColor == mThemeColor ? mDarkColor : mAccentColor;
        bar.setProgressTintList(ColorStateList.valueOf(color));
        bar.setThumbTintList(ColorStateList.valueOf(color));
        bar.setProgressBackgroundTintList(ColorStateList.valueOf(mTextColor));
    }

    /** Applies the preset and moves the band sliders to its levels. */
    private void usePreset(short preset) {
        mEqualizer.usePreset(preset);
        for (short b = 0; b < mBandBars.size(); b++) {
            mBandBars.get(b).setProgress(mEqualizer.getBandLevel(b) - mMinLevel);
        }
    }

    private void applyBass(EqualizerModel model, int position) {
        short strength = (short) (position * BASS_STEP);
        mBassBoost.setStrength(strength);
        model.setBassPosition(position);
        model.setBassStrength(strength);
    }

    private void applyLoudness(EqualizerModel model, int position) {
        int gain = position * LOUDNESS_STEP;
        mLoudnessEnhancer.setTargetGain(gain);
        model.setLoudPosition(position);
        model.setLoudEnhance(gain);
    }

    private abstract static class BarListener implements SeekBar.OnSeekBarChangeListener {
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    }

    public static class Builder {
        private final DialogEqualizerFragment mFragment = new DialogEqualizerFragment();

        Builder(Equalizer equalizer, BassBoost bassBoost, LoudnessEnhancer loudnessEnhancer) {
            mFragment.mEqualizer = equalizer;
            mFragment.mBassBoost = bassBoost;
            mFragment.mLoudnessEnhancer = loudnessEnhancer;
        }

        public Builder setAudioSessionId(int audioSessionId) {
            mFragment.mAudioSessionId = audioSessionId;
            return this;
        }

        /** Dialog background. */
        public Builder themeColor(int color) {
            mFragment.mThemeColor = color;
            return this;
        }

        /** Labels. */
        public Builder textColor(int color) {
            mFragment.mTextColor = color;
            return this;
        }

        /** Preset spinner background. */
        public Builder accentAlpha(int color) {
            mFragment.mAccentAlpha = color;
            return this;
        }

        /** Title bar background. */
        public Builder darkColor(int color) {
            mFragment.mDarkColor = color;
            return this;
        }

        /** Slider track and thumb, unless it is the theme colour (then the dark colour). */
        public Builder setAccentColor(int color) {
            mFragment.mAccentColor = color;
            return this;
        }

        public DialogEqualizerFragment build() {
            return mFragment;
        }
    }
}
