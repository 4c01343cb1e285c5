/*
 * Shows the gains from a finished hearing test as a read-only chart and lets the user store them
 * under a name. The gains arrive as the "gains" extra built by initIntent and are charted through
 * DbModel. A first button press reveals the name field and a second press saves. The screen closes
 * after a successful save or when the Airoha link reports a disconnect.
 */
package com.drabenia.page.activity;

import com.jalbebex.loop.R;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.braneno.kupoo.tool.util.ToastUtil;
import com.braneno.kupoo.tool.util.model.DbModel;
import com.braneno.kupoo.tool.widget.DragLineChart;
import com.jalbebex.loop.LoopApplication;

import org.simple.eventbus.Subscriber;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_testing_result)
public class TestingResultActivity extends BaseActivity {

    @ViewInject(R.id.resultNameEd)
    protected EditText resultNameEd;
    @ViewInject(R.id.buttonTv)
    protected TextView buttonTv;
    @ViewInject(R.id.chart)
    protected DragLineChart chart;

    private boolean        isSave = false;
    private float[]        gains;
    private DbModel        dbModel;

    /**
     * Builds the intent whose "gains" extra initData reads back; an intent without it leaves gains
     * null.
     */
    public static Intent initIntent(Context context, float[] gains){
        Intent intent = new Intent(context, TestingResultActivity.class);
        intent.putExtra("gains", gains);
        return intent;
    }

    @Override
    protected void initView() {
        super.initView();
        chart.setTouchEnabled(false);
    }

    @Override
    protected void initData() {
        super.initData();
        dbModel = new DbModel(LoopApplication.getDaoConfig());
        gains = getIntent().getFloatArrayExtra("gains");
        chart.setChartData(dbModel.putChartEntry(gains));
    }

    @Event(R.id.buttonTv)
    private void onButtonClick(View view) {
        // isSave tracks the step: false reveals the name field and relabels the button, true
        // saves.
        if (!isSave) {
            isSave = true;
            buttonTv.setText(R.string.Save_testing_result);
            resultNameEd.setVisibility(View.VISIBLE);
        } else {
           save();
        }
    }

    private void save() {
        String resultName = resultNameEd.getText().toString().trim();
        if (TextUtils.isEmpty(resultName)) {
            ToastUtil.toast(getString(R.string.resultName_hit2));
            return;
        }
        // Names are stored with an EQ_ prefix, so " Rock " is trimmed and becomes "EQ_Rock"; the
        // duplicate check uses the prefixed name.
        resultName = "EQ_" + resultName;
        if (dbModel.isRepeat(resultName)) {
            // On a duplicate the screen stays open so another name can be typed.
            ToastUtil.toast(getString(R.string.hit3));
        } else {
            dbModel.save(resultName, gains, gains);
            finish();
        }
    }

    @Subscriber(tag = "ON_AIROHA_CONNECT_STATE_CHANGE")
    private void onAirohaConnectStateChange(String onAirohaConnectStateChange) {
        switch (onAirohaConnectStateChange) {
            case "ON_AIROHA_DISCONNECTED":
                finish();
                break;
        }
    }

}
