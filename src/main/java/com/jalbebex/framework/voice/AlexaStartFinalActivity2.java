/*
 * Shows the last setup screen: a paged intro with a circle indicator, a bottom text with a
 * tappable link, and a toolbar Login action. onCreate builds the views, wires the link to open the
 * companion app or its store page, and starts the manager's down channel and state sync.
 * onCreateOptionsMenu keeps only the login item visible. onOptionsItemSelected checks connectivity
 * before asking HubbleAlexaManager to log in. When that login reports a user switch, the screen
 * opens language selection and closes.
 */
package com.jalbebex.framework.voice;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.jalbebex.framework.voice.alexa.callbacks.AuthorizationCallback;
import com.jalbebex.framework.voice.manager.HubbleAlexaManager;
import com.jalbebex.framework.voice.splash.AlexaStartCircleIndicator;
import com.jalbebex.framework.voice.splash.AlexaStartPagerAdapter;
import com.jalbebex.framework.voice.utils.NetworkUtil;
import com.jalbebex.framework.voice.utils.Utils;

public class AlexaStartFinalActivity2 extends AppCompatActivity {
    private Toolbar toolbar;
    private TextView mTextBottom;
    private ViewPager mAlexaStartViewPager;
    private AlexaStartCircleIndicator mAlexaStartCircleIndicator;
    /**
     * Set in onCreateOptionsMenu, so it is null until the toolbar menu exists; the page listener
     * checks it for that reason.
     */
    private Menu mMenu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.alexa_start_final_activity);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        mTextBottom = findViewById(R.id.alexa_start_final_textbottom);
        setSupportActionBar(toolbar);
        // The title and the up arrow are both hidden here, while the initial screen shows the up
        // arrow.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        // The font is read from assets on each creation and shared by the top and bottom texts.
        Typeface mTypeFace = Typeface.createFromAsset(getAssets(), "fonts/Ember-Regular.ttf");
        ((TextView) findViewById(R.id.alexa_start_final_texttop)).setTypeface(mTypeFace);
        mTextBottom.setTypeface(mTypeFace);

        mAlexaStartViewPager = findViewById(R.id.alexa_start_view_pager);
        mAlexaStartCircleIndicator = findViewById(R.id.alexa_start_indicator);

        mAlexaStartViewPager.setAdapter(new AlexaStartPagerAdapter());
        mAlexaStartCircleIndicator.setViewPager(mAlexaStartViewPager);

        mAlexaStartViewPager.setCurrentItem(0);
        mAlexaStartViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                if (mMenu != null) {

                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        SpannableString spanISt_firstTime = new SpannableString(getString(R.string.alexa_final_bottom_desc));
        String alexaString = spanISt_firstTime.toString();
        // The link starts at the first occurrence of the word in the localized string and covers
        // 16 characters. setSpan throws if the word is missing (index -1) or if fewer than 16
        // characters follow it, so each translation must keep that text intact.
        final int alexaPosition = alexaString.indexOf("Amazon");
        ClickableSpan clickableSpan = new ClickableSpan() {

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                // The underline is removed so the link looks like the surrounding text and differs
                // only in its click behavior.
                ds.setUnderlineText(false);
            }

            @Override
            public void onClick(View textView) {
                // getLaunchIntentForPackage returns null when the companion app is not installed;
                // in that case its store listing is opened instead.
                Intent i = AlexaStartFinalActivity2.this.getApplicationContext().getPackageManager().getLaunchIntentForPackage("com.amazon.dee.app");
                if (i == null) {
                    i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.amazon.dee.app"));
                }
                // NEW_TASK opens the target in its own task rather than on top of this screen's
                // stack. SINGLE_TOP avoids stacking a second copy if the target is already on top.
                i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                AlexaStartFinalActivity2.this.startActivity(i);
            }
        };
        spanISt_firstTime.setSpan(clickableSpan, alexaPosition, alexaPosition + 16, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        mTextBottom.setText(spanISt_firstTime);
        // LinkMovementMethod routes taps to the ClickableSpan; without it the span would draw but
        // not respond. The transparent highlight hides the tap flash.
        mTextBottom.setMovementMethod(LinkMovementMethod.getInstance());
        mTextBottom.setHighlightColor(Color.TRANSPARENT);


        // Called directly from onCreate, so it runs again each time the activity is recreated, for
        // example after rotation.
        HubbleAlexaManager.getInstance().startDownChannelAndSynchronizedSyncState(true);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_alexa, menu);
        mMenu = menu;
        // Only the login action is visible on this screen; continue and skip are hidden.
        mMenu.findItem(R.id.alexa_start_continue).setVisible(false);
        mMenu.findItem(R.id.alexa_start_skip).setVisible(false);
        mMenu.findItem(R.id.alexa_start_login).setVisible(true);
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            this.finish();
            return true;
        } else if ( item.getItemId() == R.id.alexa_start_login) {
            // The offline check comes first so no login request starts without a connection; the
            // event is consumed after the toast.
            if (!NetworkUtil.getInstance().isOnline()) {

                Toast toast = Toast.makeText(this, this.getResources().getString(R.string.internet_error), Toast.LENGTH_SHORT);


                toast.show();
                return true;
            }

            HubbleAlexaManager.getInstance().login(new AuthorizationCallback() {
                @Override
                public void onSuccess(boolean userSwitched) {
                    // Only a switched user moves on. A false result, a cancel or an error leaves
                    // the screen open so Login can be tapped again.
                    if (userSwitched) {
                        Utils.startAlexaSelectLanguageActivity(getApplicationContext());
                        AlexaStartFinalActivity2.this.finish();
                    }
                }

                @Override
                public void onCancel() {
                }

                @Override
                public void onError(Exception error) {
                }
            });
        }
        // After starting the login request, the login branch falls through to default handling
        // instead of returning true.
        return super.onOptionsItemSelected(item);
    }

}
