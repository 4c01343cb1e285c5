/*
 * Help screen: it sets the toolbar as action bar with an up arrow, shows the wired headset name
 * stored under wired_headphones_name in the app preferences, and renders two HTML instruction
 * strings. Up just finishes the activity.
 */
package com.jalbebex.framework.voice;

import android.os.Bundle;
import android.text.Html;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.jalbebex.framework.voice.alexa.utility.Util;

/**
 * How to start Alexa from a wired headset, with the headset the app knows as plugged in.
 */
public class WiredHeadsetInfoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wired_headset_info_layout);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The title is hidden so the toolbar shows only the up arrow and the layout's own content.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // With nothing stored the name reads as null, and the not-selected text is shown instead
        // of a blank.
        String headsetName = Util.getPreferences(this).getString("wired_headphones_name", null);
        TextView nameView = (TextView) findViewById(R.id.wired_headset_name_tv);
        nameView.setText(headsetName != null ? headsetName : getString(R.string.wired_headset_not_selected));
        ((TextView) findViewById(R.id.wired_instruction_first_desp_tv))
                .setText(Html.fromHtml(getString(R.string.wired_trigger_first_desp)));
        ((TextView) findViewById(R.id.wired_instruction_second_desp_tv))
                .setText(Html.fromHtml(getString(R.string.wired_trigger_second_desp)));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the up arrow enabled in onCreate; other items go to the default
        // handling.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
