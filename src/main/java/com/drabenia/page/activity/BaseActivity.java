/*
 * Common base for the app's screens. onCreate injects views with xUtils, registers the activity on
 * the default EventBus, then calls initView and initData in that order; onDestroy unregisters it.
 * initView wires an optional title bar whose back and right buttons both finish the activity
 * unless a subclass overrides their handlers.
 */
package com.drabenia.page.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.braneno.kupoo.tool.util.StatusBarCompat;
import com.jalbebex.framework.voice.R;

import org.simple.eventbus.EventBus;
import org.xutils.x;

public abstract class BaseActivity extends FragmentActivity {

    protected TextView titleTv;
    protected ImageView backIv;
    protected TextView rightBtnTv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Injection must come first: it sets the content view and fills the @ViewInject fields
        // that initView uses.
        x.view().inject(this);
        // Registration happens before initData, so subscribers are already active when subclasses
        // start requests there.
        EventBus.getDefault().register(this);
        initView();
        initData();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    protected void setStatusBar() {
        StatusBarCompat.StatusImmersive(this);
    }

    protected void initView(){
        initTitleView();
    }


    public void startActivity(Class target) {
        startActivity(new Intent(this, target));
    }

    protected void initData() {
    }

    /**
     * A layout may lack any of these title views, so findViewById can return null. Every later use
     * is null-guarded, and setTitleText or setRightBtnVisibility then does nothing.
     */
    protected void initTitleView(){
        titleTv = (TextView) findViewById(R.id.tv_title);
        backIv = (ImageView) findViewById(R.id.iv_back);
        rightBtnTv = (TextView) findViewById(R.id.tv_right);
        if(backIv!=null){
            backIv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onBackClick();
                }
            });
        }
        if(rightBtnTv!=null){
            rightBtnTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onRightClick();
                }
            });
        }
    }
    protected void setTitleText(String name){
        if(titleTv!=null){
            titleTv.setText(name);
        }
    }
    protected void setTitleText(int nameId){
        if(titleTv!=null){
            titleTv.setText(nameId);
        }
    }
    protected void setRightBtnVisibility(boolean visible){
        if(rightBtnTv!=null){
            // Hiding uses GONE, so the button takes no layout space.
            rightBtnTv.setVisibility(visible?View.VISIBLE:View.GONE);
        }
    }
    protected void onBackClick(){
        finish();
    }
    protected void onRightClick(){
        finish();
    }


    public Activity getActivityForNotNull() {
        return this;
    }

}
