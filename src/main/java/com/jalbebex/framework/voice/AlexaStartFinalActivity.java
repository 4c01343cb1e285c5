/*
 * Final intro screen: a ViewPager of intro pages with a circle indicator, toolbar items whose
 * visibility follows the current page, and bottom text with a tappable span that opens the
 * companion app or its store listing. onCreate also starts the manager's down channel. The home,
 * continue and skip items all lead to the language selection screen and then finish this activity.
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

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.jalbebex.framework.voice.manager.HubbleAlexaManager;
import com.jalbebex.framework.voice.splash.AlexaStartCircleIndicator;
import com.jalbebex.framework.voice.splash.AlexaStartPagerAdapter;
import com.jalbebex.framework.voice.utils.Utils;

public class AlexaStartFinalActivity extends AppCompatActivity {
    private static final String TAG = AlexaStartFinalActivity.class.getSimpleName();
    private ViewPager mAlexaStartViewPager;
    private AlexaStartCircleIndicator mAlexaStartCircleIndicator;
    private TextView mTextBottom;
    private Menu mMenu;
    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.alexa_start_final_activity);
        toolbar = (Toolbar) findViewById(R.id.toolbar);

        mTextBottom = (TextView) findViewById(R.id.alexa_start_final_textbottom);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        // createFromAsset throws a RuntimeException if the font file is not found in assets.
        final Typeface emberTemplateMedium = Typeface.createFromAsset(getAssets(), "fonts/Ember-Regular.ttf");
        ((TextView) findViewById(R.id.alexa_start_final_texttop)).setTypeface(emberTemplateMedium);
        mTextBottom.setTypeface(emberTemplateMedium);

        mAlexaStartViewPager = (ViewPager) findViewById(R.id.alexa_start_view_pager);
        mAlexaStartCircleIndicator = (AlexaStartCircleIndicator) findViewById(R.id.alexa_start_indicator);
        mAlexaStartViewPager.setAdapter(new AlexaStartPagerAdapter());
        mAlexaStartCircleIndicator.setViewPager(mAlexaStartViewPager);
        // The page listener is added after this call, so it does not fire for the first page; the
        // starting toolbar state comes from onCreateOptionsMenu.
        mAlexaStartViewPager.setCurrentItem(0);
        mAlexaStartViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int i) {
                // A page change can happen before the menu is inflated; the toolbar is then left
                // alone.
                if (null == mMenu) {
                    return;
                }
                // Pages 0 to 2 show skip and hide continue, page 3 does the reverse, and any other
                // index leaves the toolbar as it is.
                if (i == 0) {
                    mMenu.findItem(R.id.alexa_start_continue).setVisible(false);
                    mMenu.findItem(R.id.alexa_start_skip).setVisible(true);
                } else if (i == 1) {
                    mMenu.findItem(R.id.alexa_start_continue).setVisible(false);
                    mMenu.findItem(R.id.alexa_start_skip).setVisible(true);
                } else if (i == 2) {
                    mMenu.findItem(R.id.alexa_start_continue).setVisible(false);
                    mMenu.findItem(R.id.alexa_start_skip).setVisible(true);
                } else if (i == 3) {
                    mMenu.findItem(R.id.alexa_start_continue).setVisible(true);
                    mMenu.findItem(R.id.alexa_start_skip).setVisible(false);
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });

        SpannableString spnAmazonBy = new SpannableString(getString(R.string.alexa_final_bottom_desc));
        // First occurrence of "Amazon" in the localized string, which sets where the tappable span
        // begins.
        int start = spnAmazonBy.toString().indexOf("Amazon");
        ClickableSpan cs = new ClickableSpan() {
            @Override
            public void onClick(View textView) {
                Intent intent = getApplicationContext().getPackageManager().getLaunchIntentForPackage("com.amazon.dee.app");
                if (intent == null) {
                    // Alexa app not installed: open its store listing instead
                    intent = new Intent(Intent.ACTION_VIEW)
                            .setData(Uri.parse("market://details?id=com.amazon.dee.app"));
                }
                // NEW_TASK runs the target in its own task, and SINGLE_TOP reuses an instance
                // already on top instead of stacking a new one.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            }

            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(false);
            }
        };
        // The span covers 16 characters from start: e.g. if "Amazon" begins at index 20, the
        // tappable range is 20 to 35 (end 36 exclusive).
        spnAmazonBy.setSpan(cs, start, start + 16, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        mTextBottom.setText(spnAmazonBy);
        // ClickableSpan only receives taps when the TextView has LinkMovementMethod.
        mTextBottom.setMovementMethod(LinkMovementMethod.getInstance());
        mTextBottom.setHighlightColor(Color.TRANSPARENT);

        // Runs on each onCreate, so recreating the activity calls it again.
        HubbleAlexaManager.getInstance().startDownChannelAndSynchronizedSyncState(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_alexa, menu);
        mMenu = menu;
        // Initial toolbar state: continue shown, skip and login hidden.
        mMenu.findItem(R.id.alexa_start_continue).setVisible(true);
        mMenu.findItem(R.id.alexa_start_skip).setVisible(false);
        mMenu.findItem(R.id.alexa_start_login).setVisible(false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // All three items lead to the same language selection step, then this screen finishes.
        if (item.getItemId() == android.R.id.home || item.getItemId() == R.id.alexa_start_continue
                || item.getItemId() == R.id.alexa_start_skip) {
            Utils.startAlexaSelectLanguageActivity(getApplicationContext());
            this.finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }
}
