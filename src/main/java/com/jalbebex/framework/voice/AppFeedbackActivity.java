/*
 * Shows a rating dialog that sends high ratings to the store listing and turns low ratings into a
 * written feedback email. All state goes through one SharedPreferences editor. The app version is
 * stored when the dialog opens, and rating outcomes set two flags. saveLastPopupShowed records
 * when the dialog was last shown and zeroes a success counter. That record is written on rating
 * submit, remind-later and back, but not when feedback is sent.
 */
package com.jalbebex.framework.voice;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.jalbebex.framework.voice.alexa.utility.Util;

import java.util.Calendar;

public class AppFeedbackActivity extends Activity{

    private RatingBar ratingBar;
    private TextView submitRating, submitFeedback, remindMeLater;
    private EditText et_appFeedback;
    private SharedPreferences mSharedPreferences;
    private SharedPreferences.Editor mEditor;
    private LinearLayout ll_submitRating, ll_submitFeedback;
    private String appVersion;
    private PackageInfo packageInfo;
    private String TAG = AppFeedbackActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On a new activity instance the field is always null, so this block runs once per
        // instance and creates the one editor used by every handler.
        if (mSharedPreferences == null) {
            mSharedPreferences = Util.getPreferences(getApplicationContext());
            mEditor = mSharedPreferences.edit();
        }

        // On API 26 only, the orientation is left unspecified; every other version locks it to
        // portrait.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        else
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_ratingbar);
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        // The window is 90% of the screen width, for example 1080 px gives 972 px; its height
        // wraps the content.
        getWindow().setLayout((int) (screenWidth * .9), ViewGroup.LayoutParams.WRAP_CONTENT);
        submitRating = (TextView) findViewById(R.id.submitRating);
        submitFeedback = (TextView) findViewById(R.id.submitFeedback);
        remindMeLater = (TextView) findViewById(R.id.remindLater);
        ratingBar = (RatingBar) findViewById(R.id.appRatingBar);
        ll_submitRating = (LinearLayout) findViewById(R.id.ll_rating);
        ll_submitFeedback = (LinearLayout) findViewById(R.id.ll_feedback);
        et_appFeedback = (EditText) findViewById(R.id.et_appFeedback);
        // Touching outside the dialog does not close it, so every exit goes through a button or
        // the back key.
        setFinishOnTouchOutside(false);


        try {
            // Flags 0 request only basic package data, which is enough to read versionName. An
            // empty version name is not stored.
            packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            appVersion = packageInfo.versionName;
            if (!TextUtils.isEmpty(appVersion)) {
                mEditor.putString("saved_app_version", appVersion);
                mEditor.commit();

            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }


        submitRating.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The rating is a float, and 0 means no stars were chosen. The user gets a prompt,
                // and only the timestamp below is saved.
                if (ratingBar.getRating() == 0) {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.please_provide_rating_and_click_submit_button), Toast.LENGTH_SHORT).show();
                } else if (ratingBar.getRating() >= 3) {
                    mEditor.putBoolean("is_rating_submited", true);
                    mEditor.putBoolean("is_low_rating_by_user", false);
                    mEditor.commit();
                    final String appPackageName = getPackageName();
                    try {
                        // The market: scheme needs a store app. If no app handles it, the catch
                        // opens the web listing instead.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                    } catch (ActivityNotFoundException anfe) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                    }
                    finish();
                } else {
                    mEditor.putBoolean("is_low_rating_by_user", true);
                    mEditor.commit();
                    ll_submitFeedback.setVisibility(View.VISIBLE);
                    // A low rating swaps the rating panel for the feedback panel inside the same
                    // dialog instead of closing it.
                    ll_submitRating.setVisibility(View.GONE);
                }
                // This runs after all three branches, including a zero rating, so even an empty
                // submit resets the stored time and the counter.
                saveLastPopupShowed();

            }
        });


        submitFeedback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String feedBack = et_appFeedback.getText().toString();
                // Empty text skips the email but still closes the dialog. With text, the mail
                // intent is started only if some app resolves mailto: links; otherwise it is
                // dropped without notice.
                if (!TextUtils.isEmpty(feedBack)) {
                    Intent emailIntent = new Intent();
                    emailIntent.setAction(Intent.ACTION_SENDTO);
                    emailIntent.setData(Uri.parse("mailto:"));
                    emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@mail.example"});
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, " Sample Android App");
                    emailIntent.putExtra(Intent.EXTRA_TEXT, feedBack);
                    if (emailIntent.resolveActivity(getPackageManager()) != null) {
                        startActivity(emailIntent);
                    }
                }
                finish();
            }
        });


        remindMeLater.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveLastPopupShowed();
                finish();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back counts as a later reminder: the dialog closes, and the time and counter are still
        // saved.
        super.onBackPressed();
        saveLastPopupShowed();
    }

    /**
     * Stores the current wall-clock time in milliseconds and zeroes the success counter in one
     * synchronous commit.
     */
    private void saveLastPopupShowed() {
        long currentTime = Calendar.getInstance().getTimeInMillis();
        mEditor.putLong("last_rating_popup_showed_time", currentTime);
        mEditor.putInt("alexa_success_response_count", 0);
        mEditor.commit();
    }


}
