/*
 * Builds a fixed information screen from compiled resources. onCreate inflates one layout and
 * installs its toolbar as the action bar, showing a back arrow and no title. It then fills each of
 * many section containers in turn with two HTML-formatted descriptions, an image and a plain
 * heading. Every container holds child views with the same ids, so each child is found by first
 * looking up its container and then searching inside it. Nothing is read from the launching intent
 * or the saved-state bundle, and no state is shared between calls beyond the views themselves, so
 * each creation builds the same screen. The only interaction handled is the up arrow, which
 * onOptionsItemSelected turns into finish().
 */
package com.jalbebex.framework.voice;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

/**
 * An activity that shows only static content. Everything on screen comes from resource constants
 * fixed at build time, so the screen looks the same however the activity is started. Both fields
 * are assigned in onCreate before any section is filled.
 */
public class HeadsetInfoActivity extends AppCompatActivity {

    /**
     * Set to this activity in onCreate, so it refers to the same object and lives exactly as long
     * as the activity does. It has package access rather than private access.
     */
    Context mContext;
    /**
     * The toolbar from the inflated layout, kept after it is handed to setSupportActionBar. It
     * stays null until onCreate has run.
     */
    private Toolbar toolbar;

    /**
     * Builds the whole screen in one pass on the main thread, and the order of the first steps
     * matters. The layout must be inflated before any lookup, and the toolbar must be installed
     * before getSupportActionBar is used. After that, each section block runs on its own and does
     * not depend on the others. A missing container id, or a child of an unexpected class, makes
     * the chained lookups throw, and the activity then fails to start.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must come first. It lets AppCompat set up its delegate and restore window state, and the
        // framework throws if an activity's onCreate skips the super call.
        super.onCreate(savedInstanceState);
        // Inflates the layout that holds the toolbar and every section container used below.
        // Before this call, findViewById would return null for all of them.
        setContentView(R.layout.headset_info_layout);
        mContext = this;
        // The cast assumes the view with this id is an androidx Toolbar. A platform Toolbar, or
        // any other view class, under this id would raise ClassCastException here.
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // Makes the toolbar act as the action bar, so menu clicks from it are routed to
        // onOptionsItemSelected. AppCompat throws if the window already has an action bar from its
        // theme, so this activity needs a theme without one.
        setSupportActionBar(toolbar);
        // getSupportActionBar returns non-null here only because the toolbar was installed on the
        // previous step. Turning off the title leaves the toolbar with the navigation arrow and
        // whatever the layout itself places inside it.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        // Shows the up arrow. A tap on it reaches onOptionsItemSelected as a menu item with the
        // platform id android.R.id.home.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        // The section containers all hold children with the same ids, so a lookup from the
        // activity root would return only the first match. Looking up the container first and then
        // searching inside it selects this section's own copy. The four locals declared in this
        // first block are reused by every later block. Despite their names, each one holds the
        // views of whichever section is being filled at that moment.
        TextView firstDespTextView = (TextView) findViewById(R.id.section_1).findViewById(R.id.alexa_instruction_first_desp_tv);
        // Description strings go through Html.fromHtml, so any markup written as text in the
        // string is rendered as styling spans in the TextView. The one-argument form is used in
        // every block, so all descriptions are parsed the same way.
        firstDespTextView.setText(Html.fromHtml(getResources().getString(R.string.bt_trigger_verveones_first_desp)));
        TextView secondDespTextView = (TextView) findViewById(R.id.section_1).findViewById(R.id.alexa_instruction_second_desp_tv);
        // The second description is looked up and set on its own. Either text can be changed
        // without touching the other, as long as the view id stays inside the container.
        secondDespTextView.setText(Html.fromHtml(getResources().getString(R.string.bt_trigger_verveones_second_desp)));

        // setImageResource loads the drawable right away on the main thread. With dozens of
        // sections, all of this loading happens inside onCreate, before the screen first appears.
        ImageView verveOneImageView = (ImageView) findViewById(R.id.section_1).findViewById(R.id.bt_icon_imgview);
        verveOneImageView.setImageResource(R.drawable.verve_ones_plus_alexa);
        // The heading is set straight from getString without HTML parsing, unlike the
        // descriptions. Any tags written as literal text in a heading string would show as
        // characters rather than as styling.
        TextView verveOneHeadingTextView = (TextView) findViewById(R.id.section_1).findViewById(R.id.icon_title_tv);
        verveOneHeadingTextView.setText(getResources().getString(R.string.bt_trigger_verveones));

        // Second section: the same four children are found under a different container id. Only
        // the container id and the resource constants change from block to block. Adding another
        // section therefore takes a new container in the layout, its two description strings, one
        // drawable, one heading string, and a copy of one block here.
        firstDespTextView = (TextView) findViewById(R.id.section_2).findViewById(R.id.alexa_instruction_first_desp_tv);
        firstDespTextView.setText(Html.fromHtml(getResources().getString(R.string.bt_trigger_verveones_me_first_desp)));
        secondDespTextView = (TextView) findViewById(R.id.section_2).findViewById(R.id.alexa_instruction_second_desp_tv);
        secondDespTextView.setText(Html.fromHtml(getResources().getString(R.string.bt_trigger_verveones_me_second_desp)));
        // Reassigning the local does not detach the previous section's image view. That view keeps
        // the drawable it was given, and only the Java reference moves on to this section.
        verveOneImageView = (ImageView) findViewById(R.id.section_2).findViewById(R.id.bt_icon_imgview);
        verveOneImageView.setImageResource(R.drawable.verve_ones_plus_me_alexa);
        verveOneHeadingTextView = (TextView) findViewById(R.id.section_2).findViewById(R.id.icon_title_tv);
        verveOneHeadingTextView.setText(getResources().getString(R.string.bt_trigger_verveones_me));


        // Inside a block, the container is looked up again for each of its four children. So every
        // block searches the view tree from the root four times before searching inside the
        // container.
        firstDespTextView = (TextView) findViewById(R.id.section_3).findViewById(R.id.alexa_instruction_first_desp_tv);
        // Each description is the same kind of resource as above: a string parsed as HTML at run
        // time, not a prebuilt styled string.
        firstDespTextView.setText(Html.fromHtml(getResources().getString(R.string.bt_trigger_ververider_first_desp)));
        secondDespTextView = (TextView) findViewById(R.id.section_3).findViewById(R.id.alexa_instruction_second_desp_tv);
        secondDespTextView.setText(Html.fromHtml(getResources().getString(R.string.bt_trigger_ververider_second_desp)));
        verveOneImageView = (ImageView) findViewById(R.id.section_3).findViewById(R.id.bt_icon_imgview);
        verveOneImageView.setImageResource(R.drawable.verve_rider_plus_alexa);
        verveOneHeadingTextView = (TextView) findViewById(R.id.section_3).findViewById(R.id.icon_title_tv);
        verveOneHeadingTextView.setText(getResources().getString(R.string.bt_trigger_ververider));


        // Blocks write to separate views and read nothing back, so their order in this method has
        // no effect. The order in which sections appear on screen comes from the layout alone.
        firstDespTextView = (TextView) findViewById(R.id.section_4).findViewById(R.id.alexa_instruction_first_desp_tv);
        firstDespTextView.setText(Html.fromHtml(getResources().getString(R.string.bt_trigger_verveloop_first_desp)));
        secondDespTextView = (TextView) findViewById(R.id.section_4).findViewById(R.id.alexa_instruction_second_desp_tv);
        secondDespTextView.setText(Html.fromHtml(getResources().getString(R.string.bt_trigger_verveloop_second_desp)));
        verveOneImageView = (ImageView) findViewById(R.id.section_4).findViewById(R.id.bt_icon_imgview);
        // The drawable is set by resource id, so the image's size and scaling come from the
        // ImageView's attributes in the section layout, not from this code.
        verveOneImageView.setImageResource(R.drawable.verve_loop_plus_alexa);
        verveOneHeadingTextView = (TextView) findViewById(R.id.section_4).findViewById(R.id.icon_title_tv);
        verveOneHeadingTextView.setText(getResources().getString(R.string.bt_trigger_verveloop));


        // Container ids follow more than one naming scheme: numbered, numbered with a suffix, and
        // descriptive names. This method is the only place in this class that ties each container
        // id to its strings and image.
        firstDespTextView = (TextView) findViewById(R.id.section_4_1).findViewById(R.id.alexa_instruction_first_desp_tv);
        firstDespTextView.setText(Html.fromHtml(getResources().getString(R.string.bt_trigger_verveloop2_plus_first_desp)));
        secondDespTextView = (TextView) findViewById(R.id.section_4_1).findViewById(R.id.alexa_instruction_second_desp_tv);
        secondDespTextView.setText(Html.fromHtml(getResources().getString(R.string.bt_trigger_verveloop2_plus_second_desp)));
        verveOneImageView = (ImageView) findViewById(R.id.section_4_1).findViewById(R.id.bt_icon_imgview);
        verveOneImageView.setImageResource(R.drawable.verve_loop2_plus_alexa);
        verveOneHeadingTextView = (TextView) findViewById(R.id.section_4_1).findViewById(R.id.icon_title_tv);
        verveOneHeadingTextView.setText(getResources().getString(R.string.bt_trigger_verveloop2_plus));

        // Every resource reference here is an R constant checked at build time. Renaming or
        // deleting any string or drawable used by a block breaks the build rather than failing at
        // run time.
        firstDespTextView = (TextView) findViewById(R.id.section_4_2).findViewById(R.id.alexa_instruction_first_desp_tv);
        firstDespTextView.setText(Html.fromHtml(getResources().getString(R.string.bt_trigger_verveloop200_first_desp)));
        secondDespTextView = (TextView) findViewById(R.id.section_4_2).findViewById(R.id.alexa_instruction_second_desp_tv);
        secondDespTextView.setText(Html.fromHtml(getResources().getString(R.string.bt_trigger_verveloop200_second_desp)));
        verveOneImageView = (ImageView) findViewById(R.id.section_4_2).findViewById(R.id.bt_icon_imgview);
        verveOneImageView.setImageResource(R.drawable.verveloop200_alexa);
        verveOneHeadingTextView = (TextView) findViewById(R.id.section_4_2).findViewById(R.id.icon_title_tv);
        verveOneHeadingTextView.setText(getResources().getString(R.string.bt_trigger_verveloop200));


        // getString resolves each resource for the current configuration, so localized versions of
        // these strings are picked up without code changes. The lookup runs again whenever the
        // activity is recreated, for example after a rotation or a language change.
        firstDespTextView = (TextView) findViewById(R.id.section_vervebuds_800).findViewById(R.id.alexa_instruction_first_desp_tv);
        firstDespTextView.setText(Html.fromHtml(getResources().getString(R.string.bt_trigger_vervebuds800_first_desp)));
        secondDespTextView = (TextView) findViewById(R.id.section_vervebuds_800).findViewById(R.id.alexa_instruction_second_desp_tv);
        secondDespTextView.setText(Html.fromHtml(getResources().getString(R.string.bt_trigger_vervebuds800_second_desp)));
        verveOneImageView = (ImageView) findViewById(R.id.section_vervebuds_800).findViewById(R.id.bt_icon_imgview);
        verveOneImageView.setImageResource(R.drawable.vervebuds_800_alexa);
        verveOneHeadingTextView = (TextView) findViewById(R.id.section_vervebuds_800).findViewById(R.id.icon_title_tv);
        verveOneHeadingTextView.setText(getResources().getString(R.string.bt_trigger_vervebuds800));


        // Nothing is written to the saved-state bundle. On recreation onCreate rebuilds every
        // section from resources, so no section can keep stale text.
        firstDespTextView = (TextView) findViewById(R.id.section_squads_300).findViewById(R.id.alexa_instruction_first_desp_tv);
        firstDespTextView.setText(Html.fromHtml(getResources().getString(R.string.bt_trigger_squads300_first_desp)));
        secondDespTextView = (TextView) findViewById(R.id.section_squads_300).findViewById(R.id.alexa_instruction_second_desp_tv);
        secondDespTextView.setText(Html.fromHtml(getResources().getString(R.string.bt_trigger_squads300_second_desp)));
        verveOneImageView = (ImageView) findViewById(R.id.section_squads_300).findViewById(R.id.bt_icon_imgview);
        verveOneImageView.setImageResource(R.drawable.squads_300_alexa);
        verveOneHeadingTextView = (TextView) findViewById(R.id.section_squads_300).findViewById(R.id.icon_title_tv);
        verveOneHeadingTextView.setText(getResources().getString(R.string.bt_trigger_squads300));


        // A numbered container id is filled from resources whose names follow a different scheme.
        // The pairing between the two exists only in this block, so both must be changed together.
        firstDespTextView = (TextView) findViewById(R.id.section_4_3).findViewById(R.id.alexa_instruction_first_desp_tv);
        firstDespTextView.setText(Html.fromHtml(getResources().getString(R.string.bt_trigger_vervebuds500_first_desp)));
        secondDespTextView = (TextView) findViewById(R.id.section_4_3).findViewById(R.id.alexa_instruction_second_desp_tv);
        secondDespTextView.setText(Html.fromHtml(getResources().getString(R.string.bt_trigger_vervebuds500_second_desp)));
        verveOneImageView = (ImageView) findViewById(R.id.section_4_3).findViewById(R.id.bt_icon_imgview);
        verveOneImageView.setImageResource(R.drawable.vervebuds500_alexa);
        verveOneHeadingTextView = (TextView) findViewById(R.id.section_4_3).findViewById(R.id.icon_title_tv);
        verveOneHeadingTextView.setText(getResources().getString(R.string.bt_trigger_vervebuds500));

        // If a layout variant lacks this container, the outer findViewById returns null and the
        // inner call throws NullPointerException. Every variant of the layout must therefore
        // contain every container referenced in this method.
        firstDespTextView = (TextView) findViewById(R.id.section_vervebuds_110).findViewById(R.id.alexa_instruction_first_desp_tv);
        firstDespTextView.setText(Html.fromHtml(getResources().getString(R.string.bt_trigger_vervebuds110_first_desp)));
        secondDespTextView = (TextView) findViewById(R.id.section_vervebuds_110).findViewById(R.id.alexa_instruction_second_desp_tv);
        secondDespTextView.setText(Html.fromHtml(getResources().getString(R.string.bt_trigger_vervebuds110_second_desp)));
        verveOneImageView = (ImageView) findViewById(R.id.section_vervebuds_110).findViewById(R.id.bt_icon_imgview);
        verveOneImageView.setImageResource(R.drawable.vervebuds_110_alexa);
        verveOneHeadingTextView = (TextView) findViewById(R.id.section_vervebuds_110).findViewById(R.id.icon_title_tv);
        verveOneHeadingTextView.setText(getResources().getString(R.string.bt_trigger_vervebuds110));


        // The casts to TextView and ImageView are checked only at run time. If a layout change
        // turns one of these children into another class, start-up fails with ClassCastException
        // in the matching block.
        firstDespTextView = (TextView) findViewById(R.id.section_vervebuds_120).findViewById(R.id.alexa_instruction_first_desp_tv);
        firstDespTextView.setText(Html.fromHtml(getResources().getString(R.string.bt_trigger_vervebuds120_first_desp)));
        secondDespTextView = (TextView) findViewById(R.id.section_vervebuds_120).findViewById(R.id.alexa_instruction_second_desp_tv);
        secondDespTextView.setText(Html.fromHtml(getResources().getString(R.string.bt_trigger_vervebuds120_second_desp)));
        verveOneImageView = (ImageView) findViewById(R.id.section_vervebuds_120).findViewById(R.id.bt_icon_imgview);
        verveOneImageView.setImageResource(R.drawable.vervebuds_120_alexa);
        verveOneHeadingTextView = (TextView) findViewById(R.id.section_vervebuds_120).findViewById(R.id.icon_title_tv);
        verveOneHeadingTextView.setText(getResources().getString(R.string.bt_trigger_vervebuds120));


        // setText keeps the Spanned returned by fromHtml, so the styling spans stay attached to
        // the text shown in this section.
        firstDespTextView = (TextView) findViewById(R.id.section_vervebuds_150).findViewById(R.id.alexa_instruction_first_desp_tv);
        firstDespTextView.setText(Html.fromHtml(getResources().getString(R.string.bt_trigger_vervebuds150_first_desp)));
        secondDespTextView = (TextView) findViewById(R.id.section_vervebuds_150).findViewById(R.id.alexa_instruction_second_desp_tv);
        secondDespTextView.setText(Html.fromHtml(getResources().getString(R.string.bt_trigger_vervebuds150_second_desp)));
        verveOneImageView = (ImageView) findViewById(R.id.section_vervebuds_150).findViewById(R.id.bt_icon_imgview);
        verveOneImageView.setImageResource(R.drawable.vervebuds_150_alexa);
        verveOneHeadingTextView = (TextView) findViewById(R.id.section_vervebuds_150).findViewById(R.id.icon_title_tv);
        verveOneHeadingTextView.setText(getResources().getString(R.string.bt_trigger_vervebuds150));


        // Text and image calls made here, before the first layout pass, only mark the views as
        // needing layout. Measuring happens once, after onCreate returns and the views are shown.
        firstDespTextView = (TextView) findViewById(R.id.section_vervebuds_250).findViewById(R.id.alexa_instruction_first_desp_tv);
        firstDespTextView.setText(Html.fromHtml(getResources().getString(R.string.bt_trigger_vervebuds250_first_desp)));
        secondDespTextView = (TextView) findViewById(R.id.section_vervebuds_250).findViewById(R.id.alexa_instruction_second_desp_tv);
        secondDespTextView.setText(Html.fromHtml(getResources().getString(R.string.bt_trigger_vervebuds250_second_desp)));
        verveOneImageView = (ImageView) findViewById(R.id.section_vervebuds_250).findViewById(R.id.bt_icon_imgview);
        verveOneImageView.setImageResource(R.drawable.vervebuds_250_alexa);
        verveOneHeadingTextView = (TextView) findViewById(R.id.section_vervebuds_250).findViewById(R.id.icon_title_tv);
        verveOneHeadingTextView.setText(getResources().getString(R.string.bt_trigger_vervebuds250));


        // This block's two description strings are also used by the next block, so editing them
        // changes the text of both sections.
        firstDespTextView = (TextView) findViewById(R.id.section_motobuds_charge).findViewById(R.id.alexa_instruction_first_desp_tv);
        firstDespTextView.setText(Html.fromHtml(getResources().getString(R.string.bt_trigger_motobuds_charge_first_desp)));
        secondDespTextView = (TextView) findViewById(R.id.section_motobuds_charge).findViewById(R.id.alexa_instruction_second_desp_tv);
        secondDespTextView.setText(Html.fromHtml(getResources().getString(R.string.bt_trigger_motobuds_charge_second_desp)));
        verveOneImageView = (ImageView) findViewById(R.id.section_motobuds_charge).findViewById(R.id.bt_icon_imgview);
        verveOneImageView.setImageResource(R.drawable.motobuds_charge_alexa);
        verveOneHeadingTextView = (TextView) findViewById(R.id.section_motobuds_charge).findViewById(R.id.icon_title_tv);
        verveOneHeadingTextView.setText(getResources().getString(R.string.bt_trigger_motobuds_charge));


        // Both descriptions come from the string resources of the block above. Only the image and
        // the heading belong to this block.
        firstDespTextView = (TextView) findViewById(R.id.section_motobuds_anc).findViewById(R.id.alexa_instruction_first_desp_tv);
        firstDespTextView.setText(Html.fromHtml(getResources().getString(R.string.bt_trigger_motobuds_charge_first_desp)));
        secondDespTextView = (TextView) findViewById(R.id.section_motobuds_anc).findViewById(R.id.alexa_instruction_second_desp_tv);
        secondDespTextView.setText(Html.fromHtml(getResources().getString(R.string.bt_trigger_motobuds_charge_second_desp)));
        verveOneImageView = (ImageView) findViewById(R.id.section_motobuds_anc).findViewById(R.id.bt_icon_imgview);
        verveOneImageView.setImageResource(R.drawable.motobuds_anc_alexa);
        verveOneHeadingTextView = (TextView) findViewById(R.id.section_motobuds_anc).findViewById(R.id.icon_title_tv);
        verveOneHeadingTextView.setText(getResources().getString(R.string.bt_trigger_motobuds_anc));


        // The drawable names in this group are not spelled to one pattern, so each image must be
        // matched by its exact resource name. None can be derived from the container id.
        firstDespTextView = (TextView) findViewById(R.id.section_verve_rap_100).findViewById(R.id.alexa_instruction_first_desp_tv);
        firstDespTextView.setText(Html.fromHtml(getResources().getString(R.string.bt_trigger_verve_rap_100_first_desp)));
        secondDespTextView = (TextView) findViewById(R.id.section_verve_rap_100).findViewById(R.id.alexa_instruction_second_desp_tv);
        secondDespTextView.setText(Html.fromHtml(getResources().getString(R.string.bt_trigger_verve_rap_100_second_desp)));
        verveOneImageView = (ImageView) findViewById(R.id.section_verve_rap_100).findViewById(R.id.bt_icon_imgview);
        verveOneImageView.setImageResource(R.drawable.ververap100_alexa);
        verveOneHeadingTextView = (TextView) findViewById(R.id.section_verve_rap_100).findViewById(R.id.icon_title_tv);
        verveOneHeadingTextView.setText(getResources().getString(R.string.bt_trigger_verve_rap_100));


        // An independent block like the others: it neither reads nor changes the views filled
        // before it.
        firstDespTextView = (TextView) findViewById(R.id.section_verve_rap_105).findViewById(R.id.alexa_instruction_first_desp_tv);
        firstDespTextView.setText(Html.fromHtml(getResources().getString(R.string.bt_trigger_verve_rap_105_first_desp)));
        secondDespTextView = (TextView) findViewById(R.id.section_verve_rap_105).findViewById(R.id.alexa_instruction_second_desp_tv);
        secondDespTextView.setText(Html.fromHtml(getResources().getString(R.string.bt_trigger_verve_rap_105_second_desp)));
        verveOneImageView = (ImageView) findViewById(R.id.section_verve_rap_105).findViewById(R.id.bt_icon_imgview);
        verveOneImageView.setImageResource(R.drawable.ververap_105_alexa);
        verveOneHeadingTextView = (TextView) findViewById(R.id.section_verve_rap_105).findViewById(R.id.icon_title_tv);
        verveOneHeadingTextView.setText(getResources().getString(R.string.bt_trigger_verve_rap_105));


        // The heading, image and both descriptions here all use resources specific to this block.
        firstDespTextView = (TextView) findViewById(R.id.section_verve_rap_200).findViewById(R.id.alexa_instruction_first_desp_tv);
        firstDespTextView.setText(Html.fromHtml(getResources().getString(R.string.bt_trigger_verve_rap_200_first_desp)));
        secondDespTextView = (TextView) findViewById(R.id.section_verve_rap_200).findViewById(R.id.alexa_instruction_second_desp_tv);
        secondDespTextView.setText(Html.fromHtml(getResources().getString(R.string.bt_trigger_verve_rap_200_second_desp)));
        verveOneImageView = (ImageView) findViewById(R.id.section_verve_rap_200).findViewById(R.id.bt_icon_imgview);
        verveOneImageView.setImageResource(R.drawable.ververap200_alexa);
        verveOneHeadingTextView = (TextView) findViewById(R.id.section_verve_rap_200).findViewById(R.id.icon_title_tv);
        verveOneHeadingTextView.setText(getResources().getString(R.string.bt_trigger_verve_rap_200));



        // The four lookups search only inside this block's container. Children with the same ids
        // in other sections are left alone.
        firstDespTextView = (TextView) findViewById(R.id.section_verve_rap_250).findViewById(R.id.alexa_instruction_first_desp_tv);
        firstDespTextView.setText(Html.fromHtml(getResources().getString(R.string.bt_trigger_verve_rap_250_first_desp)));
        secondDespTextView = (TextView) findViewById(R.id.section_verve_rap_250).findViewById(R.id.alexa_instruction_second_desp_tv);
        secondDespTextView.setText(Html.fromHtml(getResources().getString(R.string.bt_trigger_verve_rap_250_second_desp)));
        verveOneImageView = (ImageView) findViewById(R.id.section_verve_rap_250).findViewById(R.id.bt_icon_imgview);
        verveOneImageView.setImageResource(R.drawable.ververap_250_alexa);
        verveOneHeadingTextView = (TextView) findViewById(R.id.section_verve_rap_250).findViewById(R.id.icon_title_tv);
        verveOneHeadingTextView.setText(getResources().getString(R.string.bt_trigger_verve_rap_250));

        // Numbered container ids continue here after a run of descriptive ones. The number plays
        // no part in the lookup, because findViewById matches on the integer id only.
        firstDespTextView = (TextView) findViewById(R.id.section_5).findViewById(R.id.alexa_instruction_first_desp_tv);
        firstDespTextView.setText(Html.fromHtml(getResources().getString(R.string.bt_trigger_motostream_first_desp)));
        secondDespTextView = (TextView) findViewById(R.id.section_5).findViewById(R.id.alexa_instruction_second_desp_tv);
        secondDespTextView.setText(Html.fromHtml(getResources().getString(R.string.bt_trigger_motostream_second_desp)));
        verveOneImageView = (ImageView) findViewById(R.id.section_5).findViewById(R.id.bt_icon_imgview);
        verveOneImageView.setImageResource(R.drawable.motostream_alexa);
        verveOneHeadingTextView = (TextView) findViewById(R.id.section_5).findViewById(R.id.icon_title_tv);
        verveOneHeadingTextView.setText(getResources().getString(R.string.bt_trigger_motostream));

        // The image view found here gets the drawable by id. The ImageView caches nothing between
        // sections, since every block has its own view.
        firstDespTextView = (TextView) findViewById(R.id.section_6).findViewById(R.id.alexa_instruction_first_desp_tv);
        firstDespTextView.setText(Html.fromHtml(getResources().getString(R.string.bt_trigger_boom2_first_desp)));
        secondDespTextView = (TextView) findViewById(R.id.section_6).findViewById(R.id.alexa_instruction_second_desp_tv);
        secondDespTextView.setText(Html.fromHtml(getResources().getString(R.string.bt_trigger_boom2_second_desp)));
        verveOneImageView = (ImageView) findViewById(R.id.section_6).findViewById(R.id.bt_icon_imgview);
        verveOneImageView.setImageResource(R.drawable.boom2_alexa);
        verveOneHeadingTextView = (TextView) findViewById(R.id.section_6).findViewById(R.id.icon_title_tv);
        verveOneHeadingTextView.setText(getResources().getString(R.string.bt_trigger_boom2));

        // This container id has no common prefix. That makes no difference, because the lookup
        // uses only the generated integer constant.
        firstDespTextView = (TextView) findViewById(R.id.boom_3).findViewById(R.id.alexa_instruction_first_desp_tv);
        firstDespTextView.setText(Html.fromHtml(getResources().getString(R.string.bt_trigger_boom3_first_desp)));
        secondDespTextView = (TextView) findViewById(R.id.boom_3).findViewById(R.id.alexa_instruction_second_desp_tv);
        secondDespTextView.setText(Html.fromHtml(getResources().getString(R.string.bt_trigger_boom3_second_desp)));
        verveOneImageView = (ImageView) findViewById(R.id.boom_3).findViewById(R.id.bt_icon_imgview);
        verveOneImageView.setImageResource(R.drawable.boom3_alexa);
        verveOneHeadingTextView = (TextView) findViewById(R.id.boom_3).findViewById(R.id.icon_title_tv);
        verveOneHeadingTextView.setText(getResources().getString(R.string.bt_trigger_boom3));


        // The descriptions come from the string resources of the section filled next. That text is
        // shared by both sections, while each keeps its own image and heading.
        firstDespTextView = (TextView) findViewById(R.id.hk375).findViewById(R.id.alexa_instruction_first_desp_tv);
        firstDespTextView.setText(Html.fromHtml(getResources().getString(R.string.bt_trigger_hk255_first_desp)));
        secondDespTextView = (TextView) findViewById(R.id.hk375).findViewById(R.id.alexa_instruction_second_desp_tv);
        secondDespTextView.setText(Html.fromHtml(getResources().getString(R.string.bt_trigger_hk255_second_desp)));
        verveOneImageView = (ImageView) findViewById(R.id.hk375).findViewById(R.id.bt_icon_imgview);
        verveOneImageView.setImageResource(R.drawable.hk375_alexa);
        verveOneHeadingTextView = (TextView) findViewById(R.id.hk375).findViewById(R.id.icon_title_tv);
        verveOneHeadingTextView.setText(getResources().getString(R.string.bt_trigger_hk375));

        // This block uses its own description resources, which the block above also uses.
        firstDespTextView = (TextView) findViewById(R.id.section_7).findViewById(R.id.alexa_instruction_first_desp_tv);
        firstDespTextView.setText(Html.fromHtml(getResources().getString(R.string.bt_trigger_hk255_first_desp)));
        secondDespTextView = (TextView) findViewById(R.id.section_7).findViewById(R.id.alexa_instruction_second_desp_tv);
        secondDespTextView.setText(Html.fromHtml(getResources().getString(R.string.bt_trigger_hk255_second_desp)));
        verveOneImageView = (ImageView) findViewById(R.id.section_7).findViewById(R.id.bt_icon_imgview);
        verveOneImageView.setImageResource(R.drawable.hk255_alexa);
        verveOneHeadingTextView = (TextView) findViewById(R.id.section_7).findViewById(R.id.icon_title_tv);
        verveOneHeadingTextView.setText(getResources().getString(R.string.bt_trigger_hk255));

        // These two description strings are shared with the following block.
        firstDespTextView = (TextView) findViewById(R.id.section_hk105).findViewById(R.id.alexa_instruction_first_desp_tv);
        firstDespTextView.setText(Html.fromHtml(getResources().getString(R.string.bt_trigger_hk105_first_desp)));
        secondDespTextView = (TextView) findViewById(R.id.section_hk105).findViewById(R.id.alexa_instruction_second_desp_tv);
        secondDespTextView.setText(Html.fromHtml(getResources().getString(R.string.bt_trigger_hk105_second_desp)));
        verveOneImageView = (ImageView) findViewById(R.id.section_hk105).findViewById(R.id.bt_icon_imgview);
        verveOneImageView.setImageResource(R.drawable.hk105_alexa);
        verveOneHeadingTextView = (TextView) findViewById(R.id.section_hk105).findViewById(R.id.icon_title_tv);
        verveOneHeadingTextView.setText(getResources().getString(R.string.bt_trigger_hk105));


        // This block reuses the previous block's descriptions; only the image and the heading
        // differ.
        firstDespTextView = (TextView) findViewById(R.id.section_hk125).findViewById(R.id.alexa_instruction_first_desp_tv);
        firstDespTextView.setText(Html.fromHtml(getResources().getString(R.string.bt_trigger_hk105_first_desp)));
        secondDespTextView = (TextView) findViewById(R.id.section_hk125).findViewById(R.id.alexa_instruction_second_desp_tv);
        secondDespTextView.setText(Html.fromHtml(getResources().getString(R.string.bt_trigger_hk105_second_desp)));
        verveOneImageView = (ImageView) findViewById(R.id.section_hk125).findViewById(R.id.bt_icon_imgview);
        verveOneImageView.setImageResource(R.drawable.hk125_alexa);
        verveOneHeadingTextView = (TextView) findViewById(R.id.section_hk125).findViewById(R.id.icon_title_tv);
        verveOneHeadingTextView.setText(getResources().getString(R.string.bt_trigger_hk125));


        // Each of the four constants is referenced as it is defined in R. The description and
        // heading constants for one block need not share a name stem.
        firstDespTextView = (TextView) findViewById(R.id.section_8).findViewById(R.id.alexa_instruction_first_desp_tv);
        firstDespTextView.setText(Html.fromHtml(getResources().getString(R.string.bt_trigger_pulse_escape_first_desp)));
        secondDespTextView = (TextView) findViewById(R.id.section_8).findViewById(R.id.alexa_instruction_second_desp_tv);
        secondDespTextView.setText(Html.fromHtml(getResources().getString(R.string.bt_trigger_pulse_escape_second_desp)));
        verveOneImageView = (ImageView) findViewById(R.id.section_8).findViewById(R.id.bt_icon_imgview);
        verveOneImageView.setImageResource(R.drawable.pulse_escape_alexa);
        verveOneHeadingTextView = (TextView) findViewById(R.id.section_8).findViewById(R.id.icon_title_tv);
        verveOneHeadingTextView.setText(getResources().getString(R.string.bt_trigger_pluse_escape));

        // This block's second description string is also used by the next block.
        firstDespTextView = (TextView) findViewById(R.id.section_9).findViewById(R.id.alexa_instruction_first_desp_tv);
        firstDespTextView.setText(Html.fromHtml(getResources().getString(R.string.bt_trigger_sphere_first_desp)));
        secondDespTextView = (TextView) findViewById(R.id.section_9).findViewById(R.id.alexa_instruction_second_desp_tv);
        secondDespTextView.setText(Html.fromHtml(getResources().getString(R.string.bt_trigger_sphere_second_desp)));
        verveOneImageView = (ImageView) findViewById(R.id.section_9).findViewById(R.id.bt_icon_imgview);
        verveOneImageView.setImageResource(R.drawable.sphere_alexa);
        verveOneHeadingTextView = (TextView) findViewById(R.id.section_9).findViewById(R.id.icon_title_tv);
        verveOneHeadingTextView.setText(getResources().getString(R.string.bt_trigger_sphere));

        // The first description and the heading belong to this block. The second description is
        // the same resource as in the block above, so editing it changes both sections.
        firstDespTextView = (TextView) findViewById(R.id.section_10).findViewById(R.id.alexa_instruction_first_desp_tv);
        firstDespTextView.setText(Html.fromHtml(getResources().getString(R.string.bt_trigger_sphere_headphones_first_desp)));
        secondDespTextView = (TextView) findViewById(R.id.section_10).findViewById(R.id.alexa_instruction_second_desp_tv);
        secondDespTextView.setText(Html.fromHtml(getResources().getString(R.string.bt_trigger_sphere_second_desp)));
        verveOneImageView = (ImageView) findViewById(R.id.section_10).findViewById(R.id.bt_icon_imgview);
        verveOneImageView.setImageResource(R.drawable.pulse_escape_alexa);
        verveOneHeadingTextView = (TextView) findViewById(R.id.section_10).findViewById(R.id.icon_title_tv);
        verveOneHeadingTextView.setText(getResources().getString(R.string.bt_trigger_sphere_headphones));

        // Each of the next three blocks draws all four values from its own set of resources, with
        // no sharing between them.
        firstDespTextView = (TextView) findViewById(R.id.section_escape200).findViewById(R.id.alexa_instruction_first_desp_tv);
        firstDespTextView.setText(Html.fromHtml(getResources().getString(R.string.bt_trigger_escape_200_first_desp)));
        secondDespTextView = (TextView) findViewById(R.id.section_escape200).findViewById(R.id.alexa_instruction_second_desp_tv);
        secondDespTextView.setText(Html.fromHtml(getResources().getString(R.string.bt_trigger_escape_200_second_desp)));
        verveOneImageView = (ImageView) findViewById(R.id.section_escape200).findViewById(R.id.bt_icon_imgview);
        verveOneImageView.setImageResource(R.drawable.escape_200_alexa);
        verveOneHeadingTextView = (TextView) findViewById(R.id.section_escape200).findViewById(R.id.icon_title_tv);
        verveOneHeadingTextView.setText(getResources().getString(R.string.bt_trigger_escape_200));

        firstDespTextView = (TextView) findViewById(R.id.section_escape210).findViewById(R.id.alexa_instruction_first_desp_tv);
        firstDespTextView.setText(Html.fromHtml(getResources().getString(R.string.bt_trigger_escape_210_first_desp)));
        secondDespTextView = (TextView) findViewById(R.id.section_escape210).findViewById(R.id.alexa_instruction_second_desp_tv);
        secondDespTextView.setText(Html.fromHtml(getResources().getString(R.string.bt_trigger_escape_210_second_desp)));
        verveOneImageView = (ImageView) findViewById(R.id.section_escape210).findViewById(R.id.bt_icon_imgview);
        verveOneImageView.setImageResource(R.drawable.escape_210_alexa);
        verveOneHeadingTextView = (TextView) findViewById(R.id.section_escape210).findViewById(R.id.icon_title_tv);
        verveOneHeadingTextView.setText(getResources().getString(R.string.bt_trigger_escape_210));

        // The drawable here is named without the separator used by its neighbours. Each constant
        // must still match its resource file name exactly.
        firstDespTextView = (TextView) findViewById(R.id.section_escape220).findViewById(R.id.alexa_instruction_first_desp_tv);
        firstDespTextView.setText(Html.fromHtml(getResources().getString(R.string.bt_trigger_escape_220_first_desp)));
        secondDespTextView = (TextView) findViewById(R.id.section_escape220).findViewById(R.id.alexa_instruction_second_desp_tv);
        secondDespTextView.setText(Html.fromHtml(getResources().getString(R.string.bt_trigger_escape_220_second_desp)));
        verveOneImageView = (ImageView) findViewById(R.id.section_escape220).findViewById(R.id.bt_icon_imgview);
        verveOneImageView.setImageResource(R.drawable.escape220_alexa);
        verveOneHeadingTextView = (TextView) findViewById(R.id.section_escape220).findViewById(R.id.icon_title_tv);
        verveOneHeadingTextView.setText(getResources().getString(R.string.bt_trigger_escape_220));

        // Numbered containers resume here. Each block still sets its heading from getString
        // without HTML parsing.
        firstDespTextView = (TextView) findViewById(R.id.section_11).findViewById(R.id.alexa_instruction_first_desp_tv);
        firstDespTextView.setText(Html.fromHtml(getResources().getString(R.string.bt_trigger_escape_500_anc_first_desp)));
        secondDespTextView = (TextView) findViewById(R.id.section_11).findViewById(R.id.alexa_instruction_second_desp_tv);
        secondDespTextView.setText(Html.fromHtml(getResources().getString(R.string.bt_trigger_escape_500_anc_second_desp)));
        verveOneImageView = (ImageView) findViewById(R.id.section_11).findViewById(R.id.bt_icon_imgview);
        verveOneImageView.setImageResource(R.drawable.escape_anc_500_alexa);
        verveOneHeadingTextView = (TextView) findViewById(R.id.section_11).findViewById(R.id.icon_title_tv);
        verveOneHeadingTextView.setText(getResources().getString(R.string.bt_trigger_escape_500_anc));


        // As in every block, the two descriptions are parsed as HTML and the heading is not. A
        // maintainer adding markup must put it in a description string.
        firstDespTextView = (TextView) findViewById(R.id.section_12).findViewById(R.id.alexa_instruction_first_desp_tv);
        firstDespTextView.setText(Html.fromHtml(getResources().getString(R.string.bt_trigger_escape_800_anc_first_desp)));
        secondDespTextView = (TextView) findViewById(R.id.section_12).findViewById(R.id.alexa_instruction_second_desp_tv);
        secondDespTextView.setText(Html.fromHtml(getResources().getString(R.string.bt_trigger_escape_800_anc_second_desp)));
        verveOneImageView = (ImageView) findViewById(R.id.section_12).findViewById(R.id.bt_icon_imgview);
        verveOneImageView.setImageResource(R.drawable.escape_anc_800_alexa);
        verveOneHeadingTextView = (TextView) findViewById(R.id.section_12).findViewById(R.id.icon_title_tv);
        verveOneHeadingTextView.setText(getResources().getString(R.string.bt_trigger_escape_800_anc));

        // This descriptive container id is filled from resources that carry a model number. The
        // link between them exists only in this block.
        firstDespTextView = (TextView) findViewById(R.id.section_sonic_boost).findViewById(R.id.alexa_instruction_first_desp_tv);
        firstDespTextView.setText(Html.fromHtml(getResources().getString(R.string.bt_trigger_sonic_boost_210_first_desp)));
        secondDespTextView = (TextView) findViewById(R.id.section_sonic_boost).findViewById(R.id.alexa_instruction_second_desp_tv);
        secondDespTextView.setText(Html.fromHtml(getResources().getString(R.string.bt_trigger_sonic_boost_210_second_desp)));
        verveOneImageView = (ImageView) findViewById(R.id.section_sonic_boost).findViewById(R.id.bt_icon_imgview);
        verveOneImageView.setImageResource(R.drawable.sonic_boost_210_alexa);
        verveOneHeadingTextView = (TextView) findViewById(R.id.section_sonic_boost).findViewById(R.id.icon_title_tv);
        verveOneHeadingTextView.setText(getResources().getString(R.string.bt_trigger_sonic_boost_210));

        // Each container in this group is filled from resources with matching model numbers. All
        // four views in a block come from the same number.
        firstDespTextView = (TextView) findViewById(R.id.section_sonic_boost_100).findViewById(R.id.alexa_instruction_first_desp_tv);
        firstDespTextView.setText(Html.fromHtml(getResources().getString(R.string.bt_trigger_sonic_boost_100_first_desp)));
        secondDespTextView = (TextView) findViewById(R.id.section_sonic_boost_100).findViewById(R.id.alexa_instruction_second_desp_tv);
        secondDespTextView.setText(Html.fromHtml(getResources().getString(R.string.bt_trigger_sonic_boost_100_second_desp)));
        verveOneImageView = (ImageView) findViewById(R.id.section_sonic_boost_100).findViewById(R.id.bt_icon_imgview);
        verveOneImageView.setImageResource(R.drawable.sonic_boost_100_alexa);
        verveOneHeadingTextView = (TextView) findViewById(R.id.section_sonic_boost_100).findViewById(R.id.icon_title_tv);
        verveOneHeadingTextView.setText(getResources().getString(R.string.bt_trigger_sonic_boost_100));


        // getResources() is called again for every value. It returns the activity's resources for
        // its current configuration each time.
        firstDespTextView = (TextView) findViewById(R.id.section_sonic_boost_220).findViewById(R.id.alexa_instruction_first_desp_tv);
        firstDespTextView.setText(Html.fromHtml(getResources().getString(R.string.bt_trigger_sonic_boost_220_first_desp)));
        secondDespTextView = (TextView) findViewById(R.id.section_sonic_boost_220).findViewById(R.id.alexa_instruction_second_desp_tv);
        secondDespTextView.setText(Html.fromHtml(getResources().getString(R.string.bt_trigger_sonic_boost_220_second_desp)));
        verveOneImageView = (ImageView) findViewById(R.id.section_sonic_boost_220).findViewById(R.id.bt_icon_imgview);
        verveOneImageView.setImageResource(R.drawable.sonic_boost_220_alexa);
        verveOneHeadingTextView = (TextView) findViewById(R.id.section_sonic_boost_220).findViewById(R.id.icon_title_tv);
        verveOneHeadingTextView.setText(getResources().getString(R.string.bt_trigger_sonic_boost_220));


        // The image view is matched by the bt_icon_imgview id inside this container. A section
        // layout that renames that child breaks every block at once, not just this one.
        firstDespTextView = (TextView) findViewById(R.id.section_sonic_boost_230).findViewById(R.id.alexa_instruction_first_desp_tv);
        firstDespTextView.setText(Html.fromHtml(getResources().getString(R.string.bt_trigger_sonic_boost_230_first_desp)));
        secondDespTextView = (TextView) findViewById(R.id.section_sonic_boost_230).findViewById(R.id.alexa_instruction_second_desp_tv);
        secondDespTextView.setText(Html.fromHtml(getResources().getString(R.string.bt_trigger_sonic_boost_230_second_desp)));
        verveOneImageView = (ImageView) findViewById(R.id.section_sonic_boost_230).findViewById(R.id.bt_icon_imgview);
        verveOneImageView.setImageResource(R.drawable.sonic_boost_230_alexa);
        verveOneHeadingTextView = (TextView) findViewById(R.id.section_sonic_boost_230).findViewById(R.id.icon_title_tv);
        verveOneHeadingTextView.setText(getResources().getString(R.string.bt_trigger_sonic_boost_230));

        // Another group of blocks starts here. Their drawable names drop the separator used in the
        // container ids.
        firstDespTextView = (TextView) findViewById(R.id.section_sonic_sub_240).findViewById(R.id.alexa_instruction_first_desp_tv);
        firstDespTextView.setText(Html.fromHtml(getResources().getString(R.string.bt_trigger_sonic_sub_240_first_desp)));
        secondDespTextView = (TextView) findViewById(R.id.section_sonic_sub_240).findViewById(R.id.alexa_instruction_second_desp_tv);
        secondDespTextView.setText(Html.fromHtml(getResources().getString(R.string.bt_trigger_sonic_sub_240_second_desp)));
        verveOneImageView = (ImageView) findViewById(R.id.section_sonic_sub_240).findViewById(R.id.bt_icon_imgview);
        verveOneImageView.setImageResource(R.drawable.sonicsub_240_alexa);
        verveOneHeadingTextView = (TextView) findViewById(R.id.section_sonic_sub_240).findViewById(R.id.icon_title_tv);
        verveOneHeadingTextView.setText(getResources().getString(R.string.bt_trigger_sonic_sub_240));


        // No resource is shared with the neighbouring blocks, so changes to this block's strings
        // affect only this section.
        firstDespTextView = (TextView) findViewById(R.id.section_sonic_sub_340).findViewById(R.id.alexa_instruction_first_desp_tv);
        firstDespTextView.setText(Html.fromHtml(getResources().getString(R.string.bt_trigger_sonic_sub_340_first_desp)));
        secondDespTextView = (TextView) findViewById(R.id.section_sonic_sub_340).findViewById(R.id.alexa_instruction_second_desp_tv);
        secondDespTextView.setText(Html.fromHtml(getResources().getString(R.string.bt_trigger_sonic_sub_340_second_desp)));
        verveOneImageView = (ImageView) findViewById(R.id.section_sonic_sub_340).findViewById(R.id.bt_icon_imgview);
        verveOneImageView.setImageResource(R.drawable.sonicsub_340_alexa);
        verveOneHeadingTextView = (TextView) findViewById(R.id.section_sonic_sub_340).findViewById(R.id.icon_title_tv);
        verveOneHeadingTextView.setText(getResources().getString(R.string.bt_trigger_sonic_sub_340));


        // Each call to findViewById on the container searches only that container's subtree, so
        // the search stays inside this section.
        firstDespTextView = (TextView) findViewById(R.id.section_sonic_sub_500).findViewById(R.id.alexa_instruction_first_desp_tv);
        firstDespTextView.setText(Html.fromHtml(getResources().getString(R.string.bt_trigger_sonic_sub_500_first_desp)));
        secondDespTextView = (TextView) findViewById(R.id.section_sonic_sub_500).findViewById(R.id.alexa_instruction_second_desp_tv);
        secondDespTextView.setText(Html.fromHtml(getResources().getString(R.string.bt_trigger_sonic_sub_500_second_desp)));
        verveOneImageView = (ImageView) findViewById(R.id.section_sonic_sub_500).findViewById(R.id.bt_icon_imgview);
        verveOneImageView.setImageResource(R.drawable.sonicsub_500_alexa);
        verveOneHeadingTextView = (TextView) findViewById(R.id.section_sonic_sub_500).findViewById(R.id.icon_title_tv);
        verveOneHeadingTextView.setText(getResources().getString(R.string.bt_trigger_sonic_sub_500));


        // The heading view is matched by the icon_title_tv id inside the container, just as the
        // descriptions are matched by their own child ids.
        firstDespTextView = (TextView) findViewById(R.id.section_sonic_sub_520).findViewById(R.id.alexa_instruction_first_desp_tv);
        firstDespTextView.setText(Html.fromHtml(getResources().getString(R.string.bt_trigger_sonic_sub_520_first_desp)));
        secondDespTextView = (TextView) findViewById(R.id.section_sonic_sub_520).findViewById(R.id.alexa_instruction_second_desp_tv);
        secondDespTextView.setText(Html.fromHtml(getResources().getString(R.string.bt_trigger_sonic_sub_520_second_desp)));
        verveOneImageView = (ImageView) findViewById(R.id.section_sonic_sub_520).findViewById(R.id.bt_icon_imgview);
        verveOneImageView.setImageResource(R.drawable.sonicsub_520_alexa);
        verveOneHeadingTextView = (TextView) findViewById(R.id.section_sonic_sub_520).findViewById(R.id.icon_title_tv);
        verveOneHeadingTextView.setText(getResources().getString(R.string.bt_trigger_sonic_sub_520));


        // Like the others, this block fails fast with an exception if its container is missing
        // from the layout.
        firstDespTextView = (TextView) findViewById(R.id.section_sonic_sub_530).findViewById(R.id.alexa_instruction_first_desp_tv);
        firstDespTextView.setText(Html.fromHtml(getResources().getString(R.string.bt_trigger_sonic_sub_530_first_desp)));
        secondDespTextView = (TextView) findViewById(R.id.section_sonic_sub_530).findViewById(R.id.alexa_instruction_second_desp_tv);
        secondDespTextView.setText(Html.fromHtml(getResources().getString(R.string.bt_trigger_sonic_sub_530_second_desp)));
        verveOneImageView = (ImageView) findViewById(R.id.section_sonic_sub_530).findViewById(R.id.bt_icon_imgview);
        verveOneImageView.setImageResource(R.drawable.sonicsub_530_alexa);
        verveOneHeadingTextView = (TextView) findViewById(R.id.section_sonic_sub_530).findViewById(R.id.icon_title_tv);
        verveOneHeadingTextView.setText(getResources().getString(R.string.bt_trigger_sonic_sub_530));


        // Last block of this group; all four values come from resources named with the same
        // number.
        firstDespTextView = (TextView) findViewById(R.id.section_sonic_sub_630).findViewById(R.id.alexa_instruction_first_desp_tv);
        firstDespTextView.setText(Html.fromHtml(getResources().getString(R.string.bt_trigger_sonic_sub_630_first_desp)));
        secondDespTextView = (TextView) findViewById(R.id.section_sonic_sub_630).findViewById(R.id.alexa_instruction_second_desp_tv);
        secondDespTextView.setText(Html.fromHtml(getResources().getString(R.string.bt_trigger_sonic_sub_630_second_desp)));
        verveOneImageView = (ImageView) findViewById(R.id.section_sonic_sub_630).findViewById(R.id.bt_icon_imgview);
        verveOneImageView.setImageResource(R.drawable.sonicsub_630_alexa);
        verveOneHeadingTextView = (TextView) findViewById(R.id.section_sonic_sub_630).findViewById(R.id.icon_title_tv);
        verveOneHeadingTextView.setText(getResources().getString(R.string.bt_trigger_sonic_sub_630));

        // This block is independent of the groups around it. Moving it within this method would
        // not move its section on screen.
        firstDespTextView = (TextView) findViewById(R.id.section_tech_3).findViewById(R.id.alexa_instruction_first_desp_tv);
        firstDespTextView.setText(Html.fromHtml(getResources().getString(R.string.bt_trigger_tech_3_first_desp)));
        secondDespTextView = (TextView) findViewById(R.id.section_tech_3).findViewById(R.id.alexa_instruction_second_desp_tv);
        secondDespTextView.setText(Html.fromHtml(getResources().getString(R.string.bt_trigger_tech_3_second_desp)));
        verveOneImageView = (ImageView) findViewById(R.id.section_tech_3).findViewById(R.id.bt_icon_imgview);
        verveOneImageView.setImageResource(R.drawable.tech3_alexa);
        verveOneHeadingTextView = (TextView) findViewById(R.id.section_tech_3).findViewById(R.id.icon_title_tv);
        verveOneHeadingTextView.setText(getResources().getString(R.string.bt_trigger_tech_3));


        // This block's description strings are also used by the next block.
        firstDespTextView = (TextView) findViewById(R.id.section_verveloop_105).findViewById(R.id.alexa_instruction_first_desp_tv);
        firstDespTextView.setText(Html.fromHtml(getResources().getString(R.string.bt_trigger_verveloop_105_first_desp)));
        secondDespTextView = (TextView) findViewById(R.id.section_verveloop_105).findViewById(R.id.alexa_instruction_second_desp_tv);
        secondDespTextView.setText(Html.fromHtml(getResources().getString(R.string.bt_trigger_verveloop_105_second_desp)));
        verveOneImageView = (ImageView) findViewById(R.id.section_verveloop_105).findViewById(R.id.bt_icon_imgview);
        verveOneImageView.setImageResource(R.drawable.verveloop_105_alexa);
        verveOneHeadingTextView = (TextView) findViewById(R.id.section_verveloop_105).findViewById(R.id.icon_title_tv);
        verveOneHeadingTextView.setText(getResources().getString(R.string.bt_trigger_verveloop_105));

        // Both descriptions come from the block above; the image and the heading are separate
        // resources.
        firstDespTextView = (TextView) findViewById(R.id.section_maskfone).findViewById(R.id.alexa_instruction_first_desp_tv);
        firstDespTextView.setText(Html.fromHtml(getResources().getString(R.string.bt_trigger_verveloop_105_first_desp)));
        secondDespTextView = (TextView) findViewById(R.id.section_maskfone).findViewById(R.id.alexa_instruction_second_desp_tv);
        secondDespTextView.setText(Html.fromHtml(getResources().getString(R.string.bt_trigger_verveloop_105_second_desp)));
        verveOneImageView = (ImageView) findViewById(R.id.section_maskfone).findViewById(R.id.bt_icon_imgview);
        verveOneImageView.setImageResource(R.drawable.maskfone_alexa);
        verveOneHeadingTextView = (TextView) findViewById(R.id.section_maskfone).findViewById(R.id.icon_title_tv);
        verveOneHeadingTextView.setText(getResources().getString(R.string.bt_trigger_maskfone));

        // All four values here come from resources specific to this block.
        firstDespTextView = (TextView) findViewById(R.id.section_verveloop_500_anc).findViewById(R.id.alexa_instruction_first_desp_tv);
        firstDespTextView.setText(Html.fromHtml(getResources().getString(R.string.bt_trigger_verveloop_500_anc_first_desp)));
        secondDespTextView = (TextView) findViewById(R.id.section_verveloop_500_anc).findViewById(R.id.alexa_instruction_second_desp_tv);
        secondDespTextView.setText(Html.fromHtml(getResources().getString(R.string.bt_trigger_verveloop_500_anc_second_desp)));
        verveOneImageView = (ImageView) findViewById(R.id.section_verveloop_500_anc).findViewById(R.id.bt_icon_imgview);
        verveOneImageView.setImageResource(R.drawable.verveloop_500_anc_alexa);
        verveOneHeadingTextView = (TextView) findViewById(R.id.section_verveloop_500_anc).findViewById(R.id.icon_title_tv);
        verveOneHeadingTextView.setText(getResources().getString(R.string.bt_trigger_verveloop_500_anc));

        // This block's descriptions are shared with the next block, so a wording change shows up
        // in both sections.
        firstDespTextView = (TextView) findViewById(R.id.section_decibel).findViewById(R.id.alexa_instruction_first_desp_tv);
        firstDespTextView.setText(Html.fromHtml(getResources().getString(R.string.bt_trigger_decibel_first_desp)));
        secondDespTextView = (TextView) findViewById(R.id.section_decibel).findViewById(R.id.alexa_instruction_second_desp_tv);
        secondDespTextView.setText(Html.fromHtml(getResources().getString(R.string.bt_trigger_decibel_second_desp)));
        verveOneImageView = (ImageView) findViewById(R.id.section_decibel).findViewById(R.id.bt_icon_imgview);
        verveOneImageView.setImageResource(R.drawable.iball_decibel_alexa);
        verveOneHeadingTextView = (TextView) findViewById(R.id.section_decibel).findViewById(R.id.icon_title_tv);
        verveOneHeadingTextView.setText(getResources().getString(R.string.bt_trigger_decibel));

        // This block reuses the previous block's two descriptions and has its own image and
        // heading.
        firstDespTextView = (TextView) findViewById(R.id.iball_decibel_black).findViewById(R.id.alexa_instruction_first_desp_tv);
        firstDespTextView.setText(Html.fromHtml(getResources().getString(R.string.bt_trigger_decibel_first_desp)));
        secondDespTextView = (TextView) findViewById(R.id.iball_decibel_black).findViewById(R.id.alexa_instruction_second_desp_tv);
        secondDespTextView.setText(Html.fromHtml(getResources().getString(R.string.bt_trigger_decibel_second_desp)));
        verveOneImageView = (ImageView) findViewById(R.id.iball_decibel_black).findViewById(R.id.bt_icon_imgview);
        verveOneImageView.setImageResource(R.drawable.iball_decibel_black_alexa);
        verveOneHeadingTextView = (TextView) findViewById(R.id.iball_decibel_black).findViewById(R.id.icon_title_tv);
        verveOneHeadingTextView.setText(getResources().getString(R.string.bt_trigger_decibel_black));

        // The string resource names here mix upper and lower case. R constants keep resource names
        // exactly, so the constants must be typed as shown.
        firstDespTextView = (TextView) findViewById(R.id.section_breathem).findViewById(R.id.alexa_instruction_first_desp_tv);
        firstDespTextView.setText(Html.fromHtml(getResources().getString(R.string.bt_trigger_breatheM_first_desp)));
        secondDespTextView = (TextView) findViewById(R.id.section_breathem).findViewById(R.id.alexa_instruction_second_desp_tv);
        secondDespTextView.setText(Html.fromHtml(getResources().getString(R.string.bt_trigger_breatheM_second_desp)));
        verveOneImageView = (ImageView) findViewById(R.id.section_breathem).findViewById(R.id.bt_icon_imgview);
        verveOneImageView.setImageResource(R.drawable.iball_breathem_alexa);
        verveOneHeadingTextView = (TextView) findViewById(R.id.section_breathem).findViewById(R.id.icon_title_tv);
        verveOneHeadingTextView.setText(getResources().getString(R.string.bt_trigger_breatheM));



        // Each description string must parse as HTML text. Plain text without tags also works,
        // because fromHtml then returns the text unchanged apart from whitespace handling.
        firstDespTextView = (TextView) findViewById(R.id.section_iball_earwear_basepro).findViewById(R.id.alexa_instruction_first_desp_tv);
        firstDespTextView.setText(Html.fromHtml(getResources().getString(R.string.bt_trigger_iball_earwear_basepro_first_desp)));
        secondDespTextView = (TextView) findViewById(R.id.section_iball_earwear_basepro).findViewById(R.id.alexa_instruction_second_desp_tv);
        secondDespTextView.setText(Html.fromHtml(getResources().getString(R.string.bt_trigger_iball_earwear_basepro_second_desp)));
        verveOneImageView = (ImageView) findViewById(R.id.section_iball_earwear_basepro).findViewById(R.id.bt_icon_imgview);
        verveOneImageView.setImageResource(R.drawable.iball_earwear_basepro_alexa);
        verveOneHeadingTextView = (TextView) findViewById(R.id.section_iball_earwear_basepro).findViewById(R.id.icon_title_tv);
        verveOneHeadingTextView.setText(getResources().getString(R.string.bt_trigger_iball_earwear_basepro));

        // This block and the next are separate containers with separate resources, even though
        // their names differ only by number.
        firstDespTextView = (TextView) findViewById(R.id.section_h725).findViewById(R.id.alexa_instruction_first_desp_tv);
        firstDespTextView.setText(Html.fromHtml(getResources().getString(R.string.bt_trigger_h725_first_desp)));
        secondDespTextView = (TextView) findViewById(R.id.section_h725).findViewById(R.id.alexa_instruction_second_desp_tv);
        secondDespTextView.setText(Html.fromHtml(getResources().getString(R.string.bt_trigger_h725_second_desp)));
        verveOneImageView = (ImageView) findViewById(R.id.section_h725).findViewById(R.id.bt_icon_imgview);
        verveOneImageView.setImageResource(R.drawable.h725_alexa);
        verveOneHeadingTextView = (TextView) findViewById(R.id.section_h725).findViewById(R.id.icon_title_tv);
        verveOneHeadingTextView.setText(getResources().getString(R.string.bt_trigger_h725));


        firstDespTextView = (TextView) findViewById(R.id.section_h730).findViewById(R.id.alexa_instruction_first_desp_tv);
        firstDespTextView.setText(Html.fromHtml(getResources().getString(R.string.bt_trigger_h730_first_desp)));
        secondDespTextView = (TextView) findViewById(R.id.section_h730).findViewById(R.id.alexa_instruction_second_desp_tv);
        secondDespTextView.setText(Html.fromHtml(getResources().getString(R.string.bt_trigger_h730_second_desp)));
        verveOneImageView = (ImageView) findViewById(R.id.section_h730).findViewById(R.id.bt_icon_imgview);
        verveOneImageView.setImageResource(R.drawable.h730_alexa);
        verveOneHeadingTextView = (TextView) findViewById(R.id.section_h730).findViewById(R.id.icon_title_tv);
        verveOneHeadingTextView.setText(getResources().getString(R.string.bt_trigger_h730));

        // This group runs through containers in descending model order. The order is irrelevant
        // here, because screen order is set by the layout.
        firstDespTextView = (TextView) findViewById(R.id.section_vervebuds_400).findViewById(R.id.alexa_instruction_first_desp_tv);
        firstDespTextView.setText(Html.fromHtml(getResources().getString(R.string.bt_trigger_vervebuds_400_first_desp)));
        secondDespTextView = (TextView) findViewById(R.id.section_vervebuds_400).findViewById(R.id.alexa_instruction_second_desp_tv);
        secondDespTextView.setText(Html.fromHtml(getResources().getString(R.string.bt_trigger_vervebuds_400_second_desp)));
        verveOneImageView = (ImageView) findViewById(R.id.section_vervebuds_400).findViewById(R.id.bt_icon_imgview);
        verveOneImageView.setImageResource(R.drawable.vervebuds400_alexa);
        verveOneHeadingTextView = (TextView) findViewById(R.id.section_vervebuds_400).findViewById(R.id.icon_title_tv);
        verveOneHeadingTextView.setText(getResources().getString(R.string.bt_trigger_vervebuds_400));

        firstDespTextView = (TextView) findViewById(R.id.section_vervebuds_300).findViewById(R.id.alexa_instruction_first_desp_tv);
        firstDespTextView.setText(Html.fromHtml(getResources().getString(R.string.bt_trigger_vervebuds_300_first_desp)));
        secondDespTextView = (TextView) findViewById(R.id.section_vervebuds_300).findViewById(R.id.alexa_instruction_second_desp_tv);
        secondDespTextView.setText(Html.fromHtml(getResources().getString(R.string.bt_trigger_vervebuds_300_second_desp)));
        verveOneImageView = (ImageView) findViewById(R.id.section_vervebuds_300).findViewById(R.id.bt_icon_imgview);
        // The drawable constant here has no suffix, unlike most images in this method, and is
        // referenced as defined.
        verveOneImageView.setImageResource(R.drawable.vervebuds_300);
        verveOneHeadingTextView = (TextView) findViewById(R.id.section_vervebuds_300).findViewById(R.id.icon_title_tv);
        verveOneHeadingTextView.setText(getResources().getString(R.string.bt_trigger_vervebuds_300));

        firstDespTextView = (TextView) findViewById(R.id.section_vervebuds_200).findViewById(R.id.alexa_instruction_first_desp_tv);
        firstDespTextView.setText(Html.fromHtml(getResources().getString(R.string.bt_trigger_vervebuds_200_first_desp)));
        secondDespTextView = (TextView) findViewById(R.id.section_vervebuds_200).findViewById(R.id.alexa_instruction_second_desp_tv);
        secondDespTextView.setText(Html.fromHtml(getResources().getString(R.string.bt_trigger_vervebuds_200_second_desp)));
        verveOneImageView = (ImageView) findViewById(R.id.section_vervebuds_200).findViewById(R.id.bt_icon_imgview);
        verveOneImageView.setImageResource(R.drawable.vervebuds200_alexa);
        verveOneHeadingTextView = (TextView) findViewById(R.id.section_vervebuds_200).findViewById(R.id.icon_title_tv);
        verveOneHeadingTextView.setText(getResources().getString(R.string.bt_trigger_vervebuds_200));

        // Last block of this group; its description and heading resources use a form without a
        // separator.
        firstDespTextView = (TextView) findViewById(R.id.section_vervebuds_100).findViewById(R.id.alexa_instruction_first_desp_tv);
        firstDespTextView.setText(Html.fromHtml(getResources().getString(R.string.bt_trigger_vervebuds100_first_desp)));
        secondDespTextView = (TextView) findViewById(R.id.section_vervebuds_100).findViewById(R.id.alexa_instruction_second_desp_tv);
        secondDespTextView.setText(Html.fromHtml(getResources().getString(R.string.bt_trigger_vervebuds100_second_desp)));
        verveOneImageView = (ImageView) findViewById(R.id.section_vervebuds_100).findViewById(R.id.bt_icon_imgview);
        verveOneImageView.setImageResource(R.drawable.vervebuds_100_alexa);
        verveOneHeadingTextView = (TextView) findViewById(R.id.section_vervebuds_100).findViewById(R.id.icon_title_tv);
        verveOneHeadingTextView.setText(getResources().getString(R.string.bt_trigger_vervebuds100));

        // The image and the strings for this block come from resources named after the same model.
        firstDespTextView = (TextView) findViewById(R.id.section_sh731).findViewById(R.id.alexa_instruction_first_desp_tv);
        firstDespTextView.setText(Html.fromHtml(getResources().getString(R.string.bt_trigger_sh731_first_desp)));
        secondDespTextView = (TextView) findViewById(R.id.section_sh731).findViewById(R.id.alexa_instruction_second_desp_tv);
        secondDespTextView.setText(Html.fromHtml(getResources().getString(R.string.bt_trigger_sh731_second_desp)));
        verveOneImageView = (ImageView) findViewById(R.id.section_sh731).findViewById(R.id.bt_icon_imgview);
        verveOneImageView.setImageResource(R.drawable.sh731_alexa);
        verveOneHeadingTextView = (TextView) findViewById(R.id.section_sh731).findViewById(R.id.icon_title_tv);
        verveOneHeadingTextView.setText(getResources().getString(R.string.bt_trigger_sh731));


        // The texts come from string resources spelled sh832b and the image from the drawable
        // sh823b_alexa. Each constant is used exactly as it stands in R.
        firstDespTextView = (TextView) findViewById(R.id.section_sh823b).findViewById(R.id.alexa_instruction_first_desp_tv);
        firstDespTextView.setText(Html.fromHtml(getResources().getString(R.string.bt_trigger_sh832b_first_desp)));
        secondDespTextView = (TextView) findViewById(R.id.section_sh823b).findViewById(R.id.alexa_instruction_second_desp_tv);
        secondDespTextView.setText(Html.fromHtml(getResources().getString(R.string.bt_trigger_sh832b_second_desp)));
        verveOneImageView = (ImageView) findViewById(R.id.section_sh823b).findViewById(R.id.bt_icon_imgview);
        verveOneImageView.setImageResource(R.drawable.sh823b_alexa);
        verveOneHeadingTextView = (TextView) findViewById(R.id.section_sh823b).findViewById(R.id.icon_title_tv);
        verveOneHeadingTextView.setText(getResources().getString(R.string.bt_trigger_sh832b));


        // Last section filled. After it, onCreate returns and the screen is drawn. Any section in
        // the layout that no block references keeps whatever text and image the layout itself
        // defines.
        firstDespTextView = (TextView) findViewById(R.id.section_sp422b).findViewById(R.id.alexa_instruction_first_desp_tv);
        firstDespTextView.setText(Html.fromHtml(getResources().getString(R.string.bt_trigger_sp422b_first_desp)));
        secondDespTextView = (TextView) findViewById(R.id.section_sp422b).findViewById(R.id.alexa_instruction_second_desp_tv);
        secondDespTextView.setText(Html.fromHtml(getResources().getString(R.string.bt_trigger_sp422b_second_desp)));
        verveOneImageView = (ImageView) findViewById(R.id.section_sp422b).findViewById(R.id.bt_icon_imgview);
        verveOneImageView.setImageResource(R.drawable.sp422b_alexa);
        verveOneHeadingTextView = (TextView) findViewById(R.id.section_sp422b).findViewById(R.id.icon_title_tv);
        verveOneHeadingTextView.setText(getResources().getString(R.string.bt_trigger_sp422b));

    }

    /**
     * Handles action-bar item clicks. Only the home item is handled here, and no options menu is
     * created in this class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The up arrow enabled in onCreate arrives with this platform id, not with an id from the
        // app's own resources.
        if(id == android.R.id.home){
            // Closes this activity, so the task returns to whatever activity lies beneath it.
            // Returning true marks the click as consumed, and no further handlers see it.
            finish();
            return true;
        }
        // Every other item goes to the superclass, which gives fragments and the default handling
        // a chance to process it and returns false if none does.
        return super.onOptionsItemSelected(item);
    }
}
