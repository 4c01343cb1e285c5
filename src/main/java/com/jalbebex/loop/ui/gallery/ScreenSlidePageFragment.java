/*
 * Shows one device's page in a swipeable gallery: its image, name, connection status, battery
 * level, and controls for the equalizer, voice projection and a music fragment. onCreate reads the
 * Device from the arguments and opens preferences. onCreateView resolves the device's Product
 * through PluginManager, and that Product decides which controls appear. It also binds
 * VoiceService, which onServiceConnected stores and onDestroyView unbinds. The voice-projection
 * state lives in the "is_voice_projection" preference. The toggle click handler and the permission
 * callback both write it and update the same host-activity views.
 */
package com.jalbebex.loop.ui.gallery;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.media.audiofx.AudioEffect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;

import com.jalbebex.framework.voice.alexa.utility.Util;
import com.jalbebex.framework.voice.manager.HubbleAlexaManager;
import com.jalbebex.framework.voice.service.VoiceService;
import com.jalbebex.loop.AppConstants;
import com.jalbebex.loop.device.ConnectionState;
import com.jalbebex.loop.plugin.Device;
import com.jalbebex.loop.plugin.DrakePlusProduct;
import com.jalbebex.loop.plugin.DrakeProduct;
import com.jalbebex.loop.plugin.MaskfoneProduct;
import com.jalbebex.loop.plugin.O2PlusProduct;
import com.jalbebex.loop.plugin.O2Product;
import com.jalbebex.loop.plugin.Product;
import com.jalbebex.loop.plugin.SwiftLitePlusProduct;
import com.jalbebex.loop.plugin.SwiftLiteProduct;
import com.jalbebex.loop.plugin.VerveBuds800Product;
import com.jalbebex.loop.plugin.VerveMePlusProduct;
import com.jalbebex.loop.plugin.VerveMeProduct;
import com.jalbebex.loop.plugin.manager.PluginManager;
import com.jalbebex.loop.plugin.miscplugin.R;
import com.jalbebex.loop.ui.signin.NetworkDetector;
import com.jalbebex.loop.util.SpotifyFragment;
import com.drabenia.page.activity.EqualiserPerSetActivity;

import java.util.List;

/**
 * Implements ServiceConnection itself, so bindService and unbindService both pass this and receive
 * the VoiceService callbacks below.
 */
public class ScreenSlidePageFragment extends Fragment implements ServiceConnection {
    /**
     * Request code sent with the system equalizer intent in openEqualizer.
     */
    private int REQUEST_EQ_SETTINGS=101;

    private static final String TAG = ScreenSlidePageFragment.class.getSimpleName();
    private Device mDevice;

    private View mContainer;
    private AspectRatioCardView aspectRatioCardView;
    private ImageView mImage;
    /**
     * Maps mDevice to its Product in onCreateView; every visibility and status choice below
     * depends on that Product's concrete type.
     */
    private final PluginManager mPluginManager = PluginManager.get();
    private ScreenSlidePageListener mListener;
    private AlertDialog spotifyAlertDialog;
    private LinearLayout swith_voice_music;
    private SharedPreferences batteryPref;

    /**
     * Cached copy of the "is_voice_projection" preference. The toggle handler re-reads it on each
     * click rather than trusting this field.
     */
    private boolean voiceProjectionEnable;
    /**
     * Loaded from "is_start_foreground_voice_service" each time a permission result arrives.
     */
    private boolean isStartForegroundService;

    private SharedPreferences mSharedPreferences;
    private SharedPreferences.Editor mEditor;
    private NetworkDetector networkDetector;
    private LinearLayout play_spotify;
    private ImageView mask_voice, trigger_alexa;
    private TextView enableVoiceTxt,alexaTip;
    private AudioManager am;
    private Product mProduct;
    /**
     * Package of the system equalizer found by getSystemEqualizer, or null when none exists; the
     * equalizer click handler checks it before opening anything.
     */
    private  String packageName = null;
    /**
     * Non-null only between onServiceConnected and onServiceDisconnected, so readers must check
     * for null.
     */
    private VoiceService mVoiceService;
    /**
     * True while a binding to VoiceService is held; it stops a second bind and lets onDestroyView
     * unbind only once.
     */
    private boolean mIsBound;


    /**
     * Implemented by the host to open the detail screen; it receives the device plus the
     * foreground image and background views for the transition.
     */
    public interface ScreenSlidePageListener {
        void goToDetail(final Device mDevice,final View vedio , final View firmware);
    }


    /**
     * Use this factory so the device travels in the arguments under "device"; onCreate reads it
     * back and would fail if the fragment were built without it.
     */
    public static ScreenSlidePageFragment create(Device device) {
        ScreenSlidePageFragment fragment = new ScreenSlidePageFragment();
        final Bundle bundle = new Bundle();
        bundle.putSerializable("device", device);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assumes the fragment came from create(); without arguments, getArguments() is null and
        // this line throws.
        mDevice = (Device) getArguments().getSerializable("device");
        mSharedPreferences = Util.getPreferences(getActivity());
        mEditor = mSharedPreferences.edit();
        // Kept for the lifetime of the fragment; fetched once here rather than per click.
        am = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
        networkDetector = new NetworkDetector(getActivity());
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        final ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_screen_slide_page, container,
                false);
        final ImageView imageBG = (ImageView) rootView.findViewById(R.id.device_image_bg);
        final TextView statusText = (TextView) rootView.findViewById(R.id.fragmentmianpage_status);

        final ImageView statusIcon = (ImageView) rootView
                .findViewById(R.id.fragmentmianpage_status_icon);
        final TextView nameText = (TextView) rootView.findViewById(R.id.fragmentmianpage_product_name);

        final TextView batteryPercentage = (TextView) rootView
                .findViewById(R.id.rootfragment_battery_percentage);
        final LinearLayout batteryLayout = (LinearLayout) rootView
                .findViewById(R.id.rootfragment_battery_layout);
        final ImageView batterImage = (ImageView) rootView.findViewById(R.id.rootfragment_battery);
        final LinearLayout equlayzerLayout = (LinearLayout) rootView.findViewById(R.id.ll_equalizer);
        final ImageView imgEqualizer = (ImageView) rootView.findViewById(R.id.img_equalizer);
        final SwitchCompat voice_music_switch = (SwitchCompat) rootView.findViewById(R.id.voice_music_switch);

        swith_voice_music = (LinearLayout) rootView.findViewById(R.id.swith_voice_music);
        play_spotify = (LinearLayout) rootView.findViewById(R.id.play_spotify);

        enableVoiceTxt=(TextView) rootView.findViewById(R.id.enable_voice_txt);
        mask_voice = (ImageView) rootView.findViewById(R.id.img_mask);
        // Initial toggle state comes from the stored preference, so the switch looks the same
        // after the page is recreated.
        voiceProjectionEnable=mSharedPreferences.getBoolean("is_voice_projection",false);
        batteryPref = getActivity().getSharedPreferences("product_pref", Context.MODE_PRIVATE);
        // Looked up in the host activity's view tree, not rootView, so these views are shared with
        // the activity and are null if its layout lacks them.
        trigger_alexa = getActivity().findViewById(com.jalbebex.framework.voice.R.id.trigger_alexa);
        alexaTip=getActivity().findViewById(com.jalbebex.framework.voice.R.id.alexa_tips);
        // Binding happens only on API 21 and up, and the mIsBound guard keeps a recreated view
        // from binding twice; bindService returns true when the bind request was accepted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (getActivity() != null&&!mIsBound) {
                mIsBound = getActivity().bindService(new Intent(getActivity(), VoiceService.class), this, Context.BIND_AUTO_CREATE);
            }
        }
        mProduct = mPluginManager.getProductForDevice(mDevice);
        // The voice-projection switch is shown only for MaskfoneProduct on API 23 and up; every
        // other case hides the row.
        if (mProduct instanceof MaskfoneProduct&&Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            swith_voice_music.setVisibility(View.VISIBLE);

            if(voiceProjectionEnable){
                mask_voice.setImageResource(R.drawable.on_button);
                enableVoiceTxt.setText(getResources().getString(R.string.disable_voice));
                Log.d(TAG," Enable Voice projection");
            }else {
                mask_voice.setImageResource(R.drawable.off_button);
                enableVoiceTxt.setText(getResources().getString(R.string.enable_voice_txt));
                Log.d(TAG," Disabled Voice");

            }
            mask_voice.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Re-read because onRequestPermissionsResult can turn projection on between
                    // clicks, which would leave the field stale.
                    voiceProjectionEnable= mSharedPreferences.getBoolean("is_voice_projection",false);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                        // Without RECORD_AUDIO the click only asks for the permission and stops;
                        // the switch then flips on in onRequestPermissionsResult if the permission
                        // is granted.
                        if(!checkAudioPermission()) {
                            requestAudioPermission();
                            return;
                        }
                    }

                    // Toggling needs a connected device; otherwise a toast explains why nothing
                    // changed.
                    if (mDevice.connectionState == ConnectionState.CONNECTED) {
                        // Turning off: clears the preference and the manager flag, then restores
                        // the trigger icon. Which icon it uses depends on the assistant the bound
                        // service reports, and the icon is left unchanged while the service is not
                        // bound yet.
                        if(voiceProjectionEnable){
                            mask_voice.setImageResource(R.drawable.off_button);
                            enableVoiceTxt.setText(getResources().getString(R.string.enable_voice_txt));
                            HubbleAlexaManager.getInstance().setMaskFamilyConnected(false);
                            mEditor.putBoolean("is_voice_projection",false).commit();
                            alexaTip.setVisibility(View.VISIBLE);
                            if(mVoiceService!=null){
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                                        && mVoiceService.getVoiceAssistant().equals("alexa")) {
                                    trigger_alexa.setImageResource(com.jalbebex.framework.voice.R.drawable.mic_hubble_alexa);
                                    alexaTip.setVisibility(View.VISIBLE);
                                    alexaTip.setText(getResources().getString(R.string.alexa_tip_txt));
                                }else{
                                    trigger_alexa.setImageResource(R.drawable.hubble_small_logo);
                                    alexaTip.setVisibility(View.GONE);

                                }
                            }

                        }else{
                            // Turning on: the same steps in reverse, with the LED icon and the
                            // web-view tip text.
                            mask_voice.setImageResource(R.drawable.on_button);
                            enableVoiceTxt.setText(getResources().getString(R.string.disable_voice));
                            HubbleAlexaManager.getInstance() .setMaskFamilyConnected(true);
                            mEditor.putBoolean("is_voice_projection",true).commit();
                            alexaTip.setVisibility(View.VISIBLE);
                            alexaTip.setText(getResources().getString(R.string.alexa_tms_web_view));
                            trigger_alexa.setImageResource(R.drawable.alexa_led);
                        }
                    }else{
                        Toast.makeText(getActivity(),"please connect the device to access voice projection",Toast.LENGTH_SHORT).show();
                    }

                }
            });
        } else {
            swith_voice_music.setVisibility(View.GONE);
        }

        // Works only while the device is connected. VerveBuds800Product opens the in-app preset
        // activity, and other products open the system equalizer when one was found.
        equlayzerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mDevice.connectionState ==ConnectionState.CONNECTED){
                    if(mProduct instanceof VerveBuds800Product) {
                        Intent intent = new Intent(getActivity(), EqualiserPerSetActivity.class);
                        // NEW_TASK lets the activity start even though the intent is built outside
                        // a normal activity result flow.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        getActivity().startActivity(intent);
                    }else{
                        if (!TextUtils.isEmpty(packageName)) {
                            openEqualizer(getActivity(), packageName);
                        }
                    }

                }else {
                    Toast.makeText(getActivity(),getResources().getString(R.string.please_connect_device),Toast.LENGTH_LONG).show();
                }            }
        });

        mContainer = rootView.findViewById(R.id.fragmentmianpage_container);
        aspectRatioCardView = rootView.findViewById(R.id.card_view);
        mContainer.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Clicks go through only once the image is fully opaque and a listener is set, so
                // taps during a fade (alpha below 1) are ignored.
                if (mImage != null && mImage.getAlpha() == 1 && mListener != null) {
                    mListener.goToDetail(mDevice, mImage, imageBG);
                }
            }
        });
        // For example, a phone with no system equalizer hides the row for most products, but a
        // VerveBuds800Product still shows it because it opens its own activity.
        packageName = getSystemEqualizer();
        if(TextUtils.isEmpty(packageName) && !(mProduct instanceof VerveBuds800Product)){
            equlayzerLayout.setVisibility(View.GONE);
        }else{
            equlayzerLayout.setVisibility(View.VISIBLE);

        }
        mImage = (ImageView) rootView.findViewById(R.id.device_image);


        // Assumes getProductForDevice returned a Product; a null here would throw on this first
        // unguarded use.
        mImage.setImageResource(mProduct.getImageId(getActivity(),
                    mDevice));
        // Falls back to the product-specific name when the user gave the device no friendly name,
        // including an empty one.
        if (TextUtils.isEmpty(mDevice.friendlyName)) {
            nameText.setText(mDevice.productSpecificName);
        } else {
            nameText.setText(mDevice.friendlyName);
        }
        if (mDevice.connectionState == ConnectionState.CONNECTED) {
            // Drake and DrakePlus products use the BLE wording for the status; all others use the
            // generic text.
            if (mProduct instanceof DrakeProduct || mProduct instanceof DrakePlusProduct) {
                statusText.setText(R.string.text_ble_connected);

            } else {
                statusText.setText(R.string.text_connected);

            }
            statusIcon.setImageResource(com.jalbebex.framework.voice.R.drawable.connected);
        } else if (mDevice.connectionState == ConnectionState.CONNECTING) {
            statusText.setText(R.string.button_connecting);
        } else {
            statusText.setText(R.string.text_disconnected);

            if (mProduct instanceof DrakeProduct || mProduct instanceof DrakePlusProduct) {
                statusText.setText(com.jalbebex.loop.plugininterface.R.string.text_ble_disconnected);
            } else {
                statusText.setText(R.string.text_disconnected);
            }
            statusIcon.setImageResource(com.jalbebex.framework.voice.R.drawable.notconnected);
        }
        mImage.setContentDescription(mProduct
                .getFriendlyName(getActivity(), mDevice));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Appending the device id keeps the transition name unique per page, so the
            // shared-element transition to the detail screen matches this image.
            mImage.setTransitionName("PRODUCT_IMAGE" + mDevice._id);
            aspectRatioCardView.setBackground(getResources().getDrawable(R.drawable.circle_button_hubble));
        } else {
            aspectRatioCardView.setCardBackgroundColor(getResources().getColor(com.jalbebex.loop.plugininterface.R.color.app_text_color));
        }


        // Battery Layout
        if (!AppConstants.isWiredDevice(mDevice) && mDevice.connectionState == ConnectionState.CONNECTED ) {

            if (!isGaiaEnableDevice(mProduct) ) {
               try {
                   // getRemoteDevice throws IllegalArgumentException when productSpecificId is not
                   // a valid Bluetooth address; the catch below then hides the battery layout.
                   BluetoothDevice btDevice = BluetoothAdapter.getDefaultAdapter()
                           .getRemoteDevice(mDevice.productSpecificId);
                   if (btDevice != null ) {
                       // The level comes from the "product_pref" file, not from the radio; -1
                       // means no value was ever stored.
                       Integer batteryValue = batteryPref.getInt(
                               "battery_value", -1);
                       if (batteryValue != -1 ) {
                           batteryPercentage.setText(batteryValue + "%");
                           // Buckets map to icons. For example, 100 gives the full icon, 75 gives
                           // the 70 icon, 15 gives the 10 icon and 0 gives the empty icon.
                           if (batteryValue == 100) {
                               batterImage
                                       .setImageResource(com.jalbebex.loop.plugininterface.R.drawable.widget_battery100_horiz);
                           } else if (batteryValue >= 90 && batteryValue < 100) {
                               batterImage
                                       .setImageResource(com.jalbebex.loop.plugininterface.R.drawable.widget_battery90_horiz);
                           } else if (batteryValue >= 70 && batteryValue < 90) {
                               batterImage
                                       .setImageResource(com.jalbebex.loop.plugininterface.R.drawable.widget_battery70_horiz);
                           } else if (batteryValue >= 50 && batteryValue < 70) {
                               batterImage
                                       .setImageResource(com.jalbebex.loop.plugininterface.R.drawable.widget_battery50_horiz);
                           } else if (batteryValue >= 30 && batteryValue < 50) {
                               batterImage
                                       .setImageResource(com.jalbebex.loop.plugininterface.R.drawable.widget_battery30_horiz);
                           } else if (batteryValue >= 1 && batteryValue < 30) {
                               batterImage
                                       .setImageResource(com.jalbebex.loop.plugininterface.R.drawable.widget_battery10_horiz);
                           } else if (batteryValue == 0) {
                               batterImage
                                       .setImageResource(com.jalbebex.loop.plugininterface.R.drawable.widget_battery0_horiz);
                           }
                           batteryLayout.setVisibility(View.VISIBLE);

                       } else {
                           batteryLayout.setVisibility(View.GONE);
                       }
                   }

               }catch (Exception e)
               {
                   e.printStackTrace();
                   batteryLayout.setVisibility(View.GONE);
               }
            } else {

                batteryLayout.setVisibility(View.GONE);
            }
        } else {

            batteryLayout.setVisibility(View.GONE);
        }

        // Needs an internet connection. If the app with package id "com.spotify.music" is
        // installed, it pushes SpotifyFragment onto the back stack; otherwise a dialog offers to
        // install it.
        play_spotify.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(networkDetector !=null && networkDetector.isConnectingToInternet()) {
                    if (AppConstants.isSpotifyInstalled(getActivity(), "com.spotify.music")) {
                        switchFragment(new SpotifyFragment(), true);
                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        View _view = getActivity().getLayoutInflater().inflate(R.layout.go_to_play_store, null);
                        builder.setView(_view);
                        TextView btn_ok = (TextView) _view.findViewById(R.id.button1);
                        btn_ok.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    // Tries the market: scheme first and falls back to the web
                                    // store URL when no app handles that scheme.
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.spotify.music")));
                                } catch (android.content.ActivityNotFoundException anfe) {
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.spotify.music")));
                                }
                                // Reads the field assigned below; the button can only be clicked
                                // after show(), so the field is set by then.
                                spotifyAlertDialog.dismiss();

                            }
                        });
                        // Kept in a field so the button's listener, created before the dialog
                        // exists, can dismiss it.
                        spotifyAlertDialog = builder.create();
                        spotifyAlertDialog.show();
                    }
                }else{
                    Toast.makeText(getActivity(), R.string.enable_internet_connection,Toast.LENGTH_SHORT).show();
                }           }
        });
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Unbinding happens only while a binding is recorded.
            if (getActivity() != null&&mIsBound) {
                // Clearing the flag lets the next onCreateView bind again.
                getActivity().unbindService(this);
                mIsBound = false;
            }
        }
    }

    public void setListener(ScreenSlidePageListener listener) {
        this.mListener = listener;
    }

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        // The cast requires VoiceService to return its MyBinder, which holds only when the service
        // runs in this process.
        VoiceService.MyBinder binder = (VoiceService.MyBinder) iBinder;
        mVoiceService = binder.getService();
        // Also set here so a connection always counts as bound, even if the flag was cleared
        // earlier.
        mIsBound = true;
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
        // Only the reference is dropped; mIsBound stays true because the binding itself remains
        // until unbindService is called.
        mVoiceService = null;
    }

    /**
     * Returns true for eight product types: Drake, VerveMe, O2 and SwiftLite, each with its Plus
     * variant. onCreateView hides the battery layout for these.
     */
    private boolean isGaiaEnableDevice(Product product) {
        if (product instanceof DrakeProduct
                    || product instanceof DrakePlusProduct
                    || product instanceof VerveMeProduct
                    || product instanceof VerveMePlusProduct
                || product instanceof O2Product
                    || product instanceof O2PlusProduct
                    || product instanceof SwiftLiteProduct
                    || product instanceof SwiftLitePlusProduct) {

                return true;
        } else {
            return false;
        }
    }
    /**
     * Scans the activities that handle the audio-effect control-panel action and returns the
     * package of the first one flagged as a system app, in the order the package manager lists
     * them; returns null when none qualifies.
     */
    private String getSystemEqualizer() {
        Intent equalizerIntent = new Intent(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL);
        List<ResolveInfo> queryIntentActivities = getActivity().getPackageManager().queryIntentActivities(
                equalizerIntent, 0);
        for (int i = 0; i < queryIntentActivities.size(); i++) {
            try {
                ApplicationInfo applicationInfo = getActivity().getPackageManager().getApplicationInfo(
                        queryIntentActivities.get(i).activityInfo.packageName, 0);

                if (isSystemPackage(applicationInfo)) {
                    return applicationInfo.packageName;
                }
            } catch (PackageManager.NameNotFoundException e) {

                // A package that disappears between the query and this lookup is logged and
                // skipped, and the scan continues.
                Log.e(TAG, "NameNotFoundException" + e.getMessage());
            }
        }

        return null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }

    /**
     * Passes this app's package and the music content type so the panel knows which audio session
     * it is configuring. setPackage limits the intent to the chosen system equalizer.
     */
    private void openEqualizer(Context context, String packageName) {
        try {
            Intent equalizerIntent = new Intent(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL);
            equalizerIntent.putExtra(AudioEffect.EXTRA_PACKAGE_NAME, context.getPackageName());
            equalizerIntent.putExtra(AudioEffect.EXTRA_CONTENT_TYPE, AudioEffect.CONTENT_TYPE_MUSIC);
            equalizerIntent.setPackage(packageName);

            // Started through the activity, so any result goes to the activity's onActivityResult
            // with REQUEST_EQ_SETTINGS.
            getActivity().startActivityForResult(equalizerIntent, REQUEST_EQ_SETTINGS);
        } catch (ActivityNotFoundException e) {

            Log.e(TAG, "ActivityNotFoundException " + e.getMessage());
        }
    }

    private boolean isSystemPackage(ApplicationInfo applicationInfo) {
        // A non-zero FLAG_SYSTEM bit marks an app installed on the system image.
        return (applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
    }
    private boolean checkAudioPermission() {
        int result = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.RECORD_AUDIO);
        return result == PackageManager.PERMISSION_GRANTED;
    }

    private void requestAudioPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //Calls onRequestPermissionsResult
            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 222);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty grantResults array, as when the request is interrupted, changes nothing.
        if (grantResults.length > 0) {
            // Only the first entry is read, matching the single permission asked for in
            // requestAudioPermission.
            boolean isPermissionGranted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
            isStartForegroundService = mSharedPreferences.getBoolean("is_start_foreground_voice_service", false);
            // On grant, this repeats the toggle's enable steps: switch and label, LED icon,
            // preference, tip text and manager flag.
            if (isPermissionGranted) {
                mask_voice.setImageResource(R.drawable.on_button);
                enableVoiceTxt.setText(getResources().getString(R.string.disable_voice));
                trigger_alexa.setImageResource(R.drawable.alexa_led);
                mEditor.putBoolean("is_voice_projection",true).commit();
                alexaTip.setText(getResources().getString(R.string.alexa_tms_web_view));
                HubbleAlexaManager.getInstance() .setMaskFamilyConnected(true);
            }else{
                Toast.makeText(getActivity(),R.string.voice_projection_disabled,Toast.LENGTH_SHORT).show();
            }
        }
    }
    /**
     * Returns to the "RootFragment" back-stack entry first, then puts the new fragment in
     * mainContainerLL. With isaddToBackstack it replaces and records an unnamed back-stack entry;
     * otherwise it adds or replaces tagged "RootFragment", depending on whether the container is
     * empty.
     */
    private void switchFragment(final Fragment fragment,
                                boolean isaddToBackstack) {
        if (fragment != null) {
            String backStateName = "RootFragment";
            // Flags 0 pop every entry above the one named "RootFragment" but keep that entry; when
            // no such name exists, nothing is popped.
            getFragmentManager().popBackStackImmediate(backStateName, 0);
            final Fragment preFragment = getFragmentManager()
                    .findFragmentById(R.id.mainContainerLL);
            FragmentTransaction fragmentTransaction = getFragmentManager()
                    .beginTransaction();
            if (isaddToBackstack) {
                fragmentTransaction.replace(R.id.mainContainerLL, fragment);
                fragmentTransaction.addToBackStack(null);
            } else {
                if (preFragment == null) {
                    fragmentTransaction.add(R.id.mainContainerLL, fragment,
                            backStateName);
                } else {
                    fragmentTransaction.replace(R.id.mainContainerLL,
                            fragment, backStateName);
                }
            }
            try {
                // commit throws IllegalStateException after the activity has saved its state; it
                // is logged so the click does nothing instead of crashing.
                fragmentTransaction.commit();
            } catch (IllegalStateException e) {
                Log.e(TAG,"Exception  occurred during fragment commit " + e.getMessage() );
            }
        }
    }


}
