/*
 * Shows a web page inside an Activity, with a progress bar, back navigation through the page's own
 * history and an optional done button. The static launchers build a URL and pass it in the intent
 * extras "arg_url", "has_done_button" and "arg_title", which onCreate reads back.
 * startHelpActivity maps a device id to an anchor on a fixed help page. startPrivacyActivity adds
 * a locale query parameter to a given URL. The class also offers two static helpers that need no
 * instance: a network-connectivity check and a "no data" alert dialog.
 */
package com.jalbebex.loop.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.jalbebex.loop.checkin.CheckinManager;
import com.jalbebex.loop.plugininterface.R;

import java.util.Locale;

public class WebViewActivity extends AppCompatActivity {
    /**
     * Log tag for the debug lines that print each launched URL and the extras read in onCreate.
     */
    private static final String TAG = "LoopUI." + WebViewActivity.class.getSimpleName();

    /**
     * Progress indicator from the layout, updated only by the WebChromeClient's progress callback.
     */
    private ProgressBar mProgressBar;

    /**
     * WebView that loads the URL from the intent; onBackPressed checks its history before closing
     * the screen.
     */
    private WebView mHelpWebView;

    /**
     * Always requests a done button and sends no title, so onCreate falls back to the privacy
     * dialog title; used by startPrivacyActivity.
     */
    private static void startActivity(Context context, String url) {
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra("arg_url", url);
        intent.putExtra("has_done_button", true);
        context.startActivity(intent);
    }

    /**
     * The extra keys here must match the ones onCreate reads, or the values silently fall back to
     * their defaults.
     */
    private static void startActivity(Context context, String url, boolean hasDoneButton,
            String title) {
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra("arg_url", url);
        intent.putExtra("has_done_button", hasDoneButton);
        intent.putExtra("arg_title", title);
        context.startActivity(intent);
    }

    /**
     * Uses the privacy dialog title resource as the default dialog title.
     */
    public static void showNoDataDialog(final Context context, String moreText) {
        showNoDataDialog(context, moreText, R.string.dialog_title_moto_connect_privacy);
    }

    /**
     * The message is a format string resource with moreText filled in as its argument; the OK
     * button only cancels the dialog. The context must be able to show a window, such as an
     * Activity.
     */
    public static void showNoDataDialog(final Context context, String moreText, int dialogTitle) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(dialogTitle);
        builder.setMessage(context.getResources()
                .getString(R.string.dialog_text_moto_connect_privacy_no_data, moreText));

        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.create().show();

    }

    /**
     * Returns false when there is no active network at all, and true only when the active network
     * reports that it is connected.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(
                Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return (activeNetworkInfo != null && activeNetworkInfo.isConnected());
    }

    /**
     * Uses the action_help string as the default screen title.
     */
    public static void startHelpActivity(Context context, String deviceId) {
        startHelpActivity(context, deviceId, R.string.action_help);
    }

    /**
     * Each branch compares deviceId case-insensitively, and the first match wins. For example,
     * "BOOM2+" gives "#boom2". A null deviceId throws NullPointerException at the first
     * comparison.
     */
    public static void startHelpActivity(Context context, String deviceId, int title) {
        String locale;
        locale = Locale.getDefault().getLanguage() + "-" + Locale.getDefault().getCountry();
        // Anchor in the help page for the device; unknown devices fall back to "#tech_3"
        String urlsuffix = "#tech_3";
        // The plain and "+" variants of a model share one anchor, and several branches map many
        // ids to one combined section.
        if (deviceId.equalsIgnoreCase("o2") || deviceId.equalsIgnoreCase("o2+")) {
            urlsuffix = "#verve_loop_plus";
        } else if (deviceId.equalsIgnoreCase("verveLoopTwoPlus")) {
            urlsuffix = "#verve_loop_2_plus";
        } else if (deviceId.equalsIgnoreCase("swift_lite") || deviceId.equalsIgnoreCase(
                "swift_lite_plus")) {
            urlsuffix = "#verve_rider";
        } else if (deviceId.equalsIgnoreCase("Drake+") || deviceId.equalsIgnoreCase("Drake")) {
            urlsuffix = "#verve_oneplus";
        } else if (deviceId.equalsIgnoreCase("boom2") || deviceId.equalsIgnoreCase("boom2+")) {
            urlsuffix = "#boom2";
        } else if (deviceId.equalsIgnoreCase("boom3")) {
            urlsuffix = "#boom3";
        } else if (deviceId.equalsIgnoreCase("HK125")) {
            urlsuffix = "#hk_125";
        } else if (deviceId.equalsIgnoreCase("HK255") || deviceId.equalsIgnoreCase(
                "HK275") || deviceId.equalsIgnoreCase("HK375")) {
            urlsuffix = "#hk_255_275";
        } else if (deviceId.equalsIgnoreCase("pulseEscape")
                || deviceId.equalsIgnoreCase("pulseEscape+")) {
            urlsuffix = "#pulse_escape";
        } else if (deviceId.equalsIgnoreCase("Verve_ME")
                || deviceId.equalsIgnoreCase("Verve_ME+")) {
            urlsuffix = "#verve_oneplus_me";
        } else if (deviceId.equalsIgnoreCase("stream") || deviceId.equalsIgnoreCase(
                "streamSport")) {
            urlsuffix = "#moto_stream_sport";
        } else if (deviceId.equalsIgnoreCase("Sphere") || deviceId.equalsIgnoreCase("Sphere+")) {
            urlsuffix = "#sphere";
        } else if (deviceId.equalsIgnoreCase("Sphere_headphones") || deviceId.equalsIgnoreCase(
                "Sphere+_headphones")) {
            urlsuffix = "#sphere_headphone";
        } else if (deviceId.equalsIgnoreCase("Verveloop 200")) {
            urlsuffix = "#verve_loop_200";
        } else if (deviceId.equalsIgnoreCase("Escape 500 ANC") || deviceId.equalsIgnoreCase(
                "Escape 800 ANC")) {
            urlsuffix = "#escape_anc";
        } else if (deviceId.equalsIgnoreCase("VerveBuds 500")) {
            urlsuffix = "#vervebuds_500";
        } else if (deviceId.equalsIgnoreCase("sonic_boost_100")) {
            urlsuffix = "#sonic_boost_100";
        } else if (deviceId.equalsIgnoreCase("SonicBoost 210")) {
            urlsuffix = "#sonic_boost_210";
        } else if (deviceId.equalsIgnoreCase("sonic_boost_220")) {
            urlsuffix = "#sonic_boost_220";
        } else if (deviceId.equalsIgnoreCase("sonic_boost_230")) {
            urlsuffix = "#sonic_boost_230";
        } else if (deviceId.equalsIgnoreCase("verveloop500_anc")) {
            urlsuffix = "#verve_loop_500_anc";
        } else if (deviceId.equalsIgnoreCase("iBall Decibel") || deviceId.equalsIgnoreCase(
                "iball_decibel_be")) {
            urlsuffix = "#iball_decibel";
        } else if (deviceId.equalsIgnoreCase("iball_breatheM")) {
            urlsuffix = "#iball_breathe_m";
        } else if (deviceId.equalsIgnoreCase("musi_sporty") || deviceId.equalsIgnoreCase(
                "ib_earwear_sporty")) {
            urlsuffix = "#musi_sporty";
        } else if (deviceId.equalsIgnoreCase("HK105")) {
            urlsuffix = "#hk_105";
        } else if (deviceId.equalsIgnoreCase("Motorola H725") || deviceId.equalsIgnoreCase("H725")
                || deviceId.equalsIgnoreCase("Motorola H730")
                || deviceId.equalsIgnoreCase("H730")) {
            urlsuffix = "#h_730_725";
        } else if (deviceId.equalsIgnoreCase("vervebuds_400")) {
            urlsuffix = "#vervebuds_400";
        } else if (deviceId.equalsIgnoreCase("vervebuds_200")) {
            urlsuffix = "#vervebuds_200";
        } else if (deviceId.equalsIgnoreCase("vervebuds_300")) {
            urlsuffix = "#vervebuds_300";
        } else if (deviceId.equalsIgnoreCase("vervebuds_100")) {
            urlsuffix = "#vervebuds_100";
        } else if (deviceId.equalsIgnoreCase("vervebuds_110") || deviceId.equalsIgnoreCase(
                "vervebuds_120")) {
            urlsuffix = "#vervebuds_110_120";
        } else if (deviceId.equalsIgnoreCase("vervebuds_150") || deviceId.equalsIgnoreCase(
                "vervebuds_250")) {
            urlsuffix = "#vervebuds_150_250";
        } else if (deviceId.equalsIgnoreCase("motobuds_charge")) {
            urlsuffix = "#motobuds_charge";
        } else if (deviceId.equalsIgnoreCase("motobuds_anc")) {
            urlsuffix = "#motobuds_anc";
        } else if (deviceId.equalsIgnoreCase("escape_200")) {
            urlsuffix = "#escape_200";
        } else if (deviceId.equalsIgnoreCase("escape_210")) {
            urlsuffix = "#escape_210";
        } else if (deviceId.equalsIgnoreCase("escape_220")) {
            urlsuffix = "#escape_220";
        } else if (deviceId.equalsIgnoreCase("obth3003")) {
            urlsuffix = "#sh_731";
        } else if (deviceId.equalsIgnoreCase("obte2003")) {
            urlsuffix = "#sh_823b";
        } else if (deviceId.equalsIgnoreCase("sp422b")) {
            urlsuffix = "#sp_422b";
        } else if (deviceId.equalsIgnoreCase("ib_ew_base_pro")) {
            urlsuffix = "#ib_earwear_base_pro";
        } else if (deviceId.equalsIgnoreCase("ib_earwear_base")) {
            urlsuffix = "#ib_earwear_base";
        } else if (deviceId.equalsIgnoreCase("verve_rap_250")) {
            urlsuffix = "#verve_rap_250";
        } else if (deviceId.equalsIgnoreCase("ververap_200")) {
            urlsuffix = "#ververap_200";
        } else if (deviceId.equalsIgnoreCase("ververap_100")) {
            urlsuffix = "#ververap_100";
        } else if (deviceId.equalsIgnoreCase("ververap_105")) {
            urlsuffix = "#ververap_105";
        } else if (deviceId.equalsIgnoreCase("verveloop_105")) {
            urlsuffix = "#verve_loop_105";
        } else if (deviceId.equalsIgnoreCase("vervebuds_800")) {
            urlsuffix = "#vervebuds_800";
        } else if (deviceId.equalsIgnoreCase("sonic_sub_240") || deviceId.equalsIgnoreCase(
                "sonic_sub_340") || deviceId.equalsIgnoreCase("sonic_sub_530")
                || deviceId.equalsIgnoreCase("sonic_sub_630")) {
            urlsuffix = "#sonic_sub_240_340_530_630";
        } else if (deviceId.equalsIgnoreCase("sonic_sub_520")) {
            urlsuffix = "#sonic_sub_520";
        } else if (deviceId.equalsIgnoreCase("sonic_sub_500")) {
            urlsuffix = "#sonic_sub_500";
        } else if (deviceId.equalsIgnoreCase("tech_3")) {
            urlsuffix = "#tech_3";
        }else if (deviceId.equalsIgnoreCase("squads_300")) {
            urlsuffix = "#squads_300";
        }  else if (deviceId.equalsIgnoreCase("maskfone")) {
            urlsuffix = "#maskfone";
        }

        // The anchor is appended directly to a fixed page address, so it selects a section on that
        // single page.
        String urlString = String.format("https://help-portal.example/alexa/verve_life_live_help.html"
                + urlsuffix);
        Log.d(TAG, "help link" + urlString);
        // hasDoneButton is false, so onCreate hides the done-button layout. The title resource is
        // resolved to text here because the extra carries a String.
        startActivity(context, urlString, false, context.getResources().getString(title));
        CheckinManager mCheckinManager = CheckinManager.getInstance(context);
        // Records the help-link event with the chosen anchor as its detail, so the anchor logged
        // always matches the opened section; this runs after the launch call.
        mCheckinManager.logDeviceOp("HELP_LINK", urlsuffix, null, 0L);

    }

    /**
     * The locale here uses an underscore, e.g. "en_US", while startHelpActivity builds a
     * hyphenated form.
     */
    public static void startPrivacyActivity(Context context, String url) {
        String locale;
        locale = Locale.getDefault().getLanguage() + "_" + Locale.getDefault().getCountry();

        // The Uri builder keeps any existing query and encodes the new parameter, so a URL with
        // "?a=1" ends with "?a=1&hl=en_US".
        String urlString = Uri.parse(url).buildUpon().appendQueryParameter("hl", locale).build().toString();

        Log.d(TAG, "privacy link" + urlString);
        startActivity(context, urlString);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The theme must supply an action bar; otherwise getSupportActionBar returns null and the
        // next call throws.
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeAsUpIndicator(R.drawable.back_path);

        // The span covers the whole string, from 0 to its length, so the entire action-bar title
        // is drawn in black.
        String title = getResources().getString(R.string.action_help);
        SpannableString styledTitle = new SpannableString(title);
        styledTitle.setSpan(new ForegroundColorSpan(Color.BLACK), 0, title.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        actionBar.setTitle(styledTitle);

        // The layout must be set before findViewById; otherwise the lookups below return null.
        setContentView(R.layout.webview);

        mProgressBar = (ProgressBar) findViewById(R.id.progress_bar);
        mHelpWebView = (WebView) findViewById(R.id.web_view);

        // JavaScript is enabled for the loaded page, and clearCache(true) also drops disk-cached
        // files, so the page is fetched fresh each time.
        mHelpWebView.getSettings().setJavaScriptEnabled(true);
        mHelpWebView.clearCache(true);

        // Setting a WebViewClient keeps navigations from the page inside this WebView instead of
        // handing them to another app.
        mHelpWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description,
                    String failingUrl) {
            }
        });

        mHelpWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                // Maps progress to the bar: 100 or more hides it, 0 or less shows an indeterminate
                // spinner, and a value such as 45 shows a determinate bar at 45.
                if (progress >= 100) {
                    mProgressBar.setVisibility(View.GONE);
                } else if (progress <= 0) {
                    mProgressBar.setVisibility(View.VISIBLE);
                    mProgressBar.setIndeterminate(true);
                } else {
                    mProgressBar.setVisibility(View.VISIBLE);
                    mProgressBar.setIndeterminate(false);
                    mProgressBar.setProgress(progress);
                }
            }
        });

        Resources res = getResources();

        // These defaults apply when there is no intent. A missing extra gives a null url or title
        // and, through the getBooleanExtra default, a visible done button.
        String url = null;
        boolean hasDoneButton = true;
        String title1 = null;

        Intent intent = getIntent();
        if (intent != null) {
            url = intent.getStringExtra("arg_url");
            Log.d(TAG, "URL: " + url);
            hasDoneButton = intent.getBooleanExtra("has_done_button", true);
            Log.d(TAG, "Has done button: " + hasDoneButton);
            title1 = intent.getStringExtra("arg_title");

        }

        // The URL comes straight from the extras, and nothing checks it before loading.
        mHelpWebView.loadUrl(url);

        // Only the help launcher passes false; both other paths keep the done button.
        if (!hasDoneButton) {
            findViewById(R.id.done_button_layout).setVisibility(View.GONE);
        }

        // The help path always passes a title, so this fallback applies to privacy links and to
        // intents without "arg_title".
        if (title1 == null) {
            setTitle(R.string.dialog_title_moto_connect_privacy);
        } else {
            setTitle(title1);
        }

    }

    /**
     * Only delegates to super, so nothing is reloaded or rebuilt here.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onBackPressed() {
        // Back first steps through the pages visited in the WebView and closes the activity only
        // when no history is left.
        if (mHelpWebView.canGoBack()) {
            mHelpWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Closes the screen; it takes a View so that it matches the click-handler signature.
     */
    public void onDoneButtonClick(View v) {
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The up arrow finishes this activity instead of navigating to a parent, so it behaves
        // like the done button.
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Every close path, whether done, up or back, ends here, so each one plays the same
     * fade-out-top transition after super.finish.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.fade_in_top, R.anim.fade_out_top);
    }
}
