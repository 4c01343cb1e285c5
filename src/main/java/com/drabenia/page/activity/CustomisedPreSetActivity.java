/*
 * Menu screen that opens TestingModelActivity or CustomiseEqActivity from two clickable views and
 * closes itself when the headset link reports a disconnect.
 */
package com.drabenia.page.activity;

import android.view.View;

import com.jalbebex.framework.voice.R;

import org.simple.eventbus.Subscriber;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;

@ContentView(R.layout.activity_customised_pre_set)
public class CustomisedPreSetActivity extends BaseActivity {

    @Override
    protected void initView() {
        super.initView();
        setTitleText(R.string.customised_pre_set);
    }

    @Event({R.id.btn_testing_model})
    private void toTestModel(View v){
        // Uses BaseActivity.startActivity(Class), which builds an explicit Intent for the target.
        startActivity(TestingModelActivity.class);
    }
    @Event({R.id.ll_customised_eq})
    private void toCusomisedEq(View v){
        startActivity(CustomiseEqActivity.class);
    }

    @Subscriber(tag = "ON_AIROHA_CONNECT_STATE_CHANGE")
    private void onAirohaConnectStateChange(String stateTag) {
        // Any other state string is ignored.
        switch (stateTag) {
            case "ON_AIROHA_DISCONNECTED":
                finish();
                break;
        }
    }
}
