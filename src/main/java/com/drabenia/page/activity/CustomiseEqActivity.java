/*
 * Lists the user's saved equaliser settings for the connected headset, read from the database
 * through DbModel, and applies one to the headset when tapped. initView builds the adapter.
 * initData groups the stored rows into one entry per sound type, draws Constants.localGains and
 * asks AirohaPeqMgr for the headset's current data. The reply marks the matching entry and redraws
 * the chart. The equaliserToggle flag gates item clicks, and switching it off resets chart and
 * headset to Constants.localGains.
 */
package com.drabenia.page.activity;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airoha.android.lib.peq.AirohaPeqMgr;
import com.airoha.android.lib.peq.PeqUiDataStru;
import com.braneno.kupoo.tool.beans.SoundDataBean;
import com.braneno.kupoo.tool.util.AirohaLinkUtil;
import com.braneno.kupoo.tool.util.Constants;
import com.braneno.kupoo.tool.util.DpPxUtils;
import com.braneno.kupoo.tool.util.ItemDecorationUtil;
import com.braneno.kupoo.tool.util.ToastUtil;
import com.braneno.kupoo.tool.util.model.DbModel;
import com.braneno.kupoo.tool.widget.DragLineChart;
import com.jalbebex.framework.voice.R;
import com.jalbebex.loop.LoopApplication;
import com.drabenia.beans.ArtistData;
import com.drabenia.page.widget.adapter.ArtistTypeAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.simple.eventbus.Subscriber;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_base_with_rv)
public class CustomiseEqActivity extends BaseActivity {

    @ViewInject(R.id.iv_equaliser_toggle_icon)
    protected ImageView equaliserToggleIconIv;
    @ViewInject(R.id.chart)
    protected DragLineChart chart;
    @ViewInject(R.id.tv_equaliser_toggle_text)
    protected TextView equaliserToggleTv;
    @ViewInject(R.id.rv_base)
    protected RecyclerView customiseEqRv;

    private DbModel dbModel;
    private ArrayList<ArtistData> customiseEqDataList = new ArrayList<>();
    private ArtistTypeAdapter customiseEqAdapter;
    /**
     * Gains last read from the headset; only the status subscriber sets them.
     */
    private float[] originalGains;
    /**
     * Set to true in initView. While it is false, clicks only toast and the adapter cannot choose.
     */
    private boolean equaliserToggle;

    @Override
    protected void initView() {
        super.initView();
        setTitleText(R.string.customised_eq);
        equaliserToggle = true;
        equaliserToggleIconIv.setSelected(equaliserToggle);
        initCusomiseEqRv();
        chart.setTouchEnabled(false);
        // Relabels the switch, since this screen shares activity_base_with_rv with the artist
        // screen.
        equaliserToggleTv.setText(R.string.eq);
    }

    @Override
    protected void initData() {
        super.initData();
        // DbModel is built from the application's DAO config and must exist before
        // fillCusomiseEqList queries it.
        dbModel = new DbModel(LoopApplication.getDaoConfig());
        // Runs after initView, so customiseEqAdapter already exists for the notify call.
        fillCusomiseEqList();
        chart.setChartData(dbModel.putChartEntry(Constants.localGains));
        AirohaLinkUtil.getAirohaPeqMgr().loadPeqUiData(1, AirohaPeqMgr.TargetDeviceEnum.DUAL);
    }


    private void initCusomiseEqRv(){
        customiseEqRv.setLayoutManager(new LinearLayoutManager(this));
        customiseEqRv.addItemDecoration(ItemDecorationUtil.getHorDivider(0, DpPxUtils.dip2px(8.0f)));
        customiseEqAdapter = new ArtistTypeAdapter(this, customiseEqDataList);
        customiseEqAdapter.openLoadAnimation(false);
        customiseEqAdapter.setCanChoose(equaliserToggle);
        customiseEqAdapter.setOnItemClickListener(new ArtistTypeAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(ArtistData artistData) {
                if(!equaliserToggle){
                    ToastUtil.toast(getString(R.string.disable_equaliser));
                    return;
                }
                for (ArtistData item : customiseEqDataList) {
                    // Entry names are map keys and therefore unique, so exactly one entry ends up
                    // selected.
                    if(artistData.getTypeName().equals(item.getTypeName())){
                        item.setSelected(true);
                    }else {
                        item.setSelected(false);
                    }
                }
                customiseEqAdapter.notifyDataSetChanged();
                chart.setChartData(dbModel.putChartEntry(artistData.getGains()));
                // The headset gets the stored gains together with the shared Constants.freqs and
                // Constants.bws.
                dbModel.sendCmdToHeadset(Constants.freqs, Constants.bws, artistData.getGains());
            }
        });
        customiseEqRv.setAdapter(customiseEqAdapter);
    }

    private void fillCusomiseEqList() {
        List<SoundDataBean> list =  dbModel.getAllSoundData();
        // With no stored rows, the method returns early and the list stays empty.
        if(list.isEmpty()){
            return;
        }
        // group the stored gains of the connected headset by sound type
        Map<String,ArrayList<Float>> soundMap = new HashMap<>();
        for (SoundDataBean item : list) {
            // Skips rows saved for other devices; the device-name comparison ignores case.
            if(!Constants.name.equalsIgnoreCase(item.getBlename())){
                continue;
            }
            if(soundMap.containsKey(item.getType())){
                // Array order follows the order of rows from getAllSoundData. For example, rows
                // (T,1),(T,2),(U,3) give T=[1,2] and U=[3].
                soundMap.get(item.getType()).add((float)item.getGain());
            }else {
                ArrayList<Float> gains = new ArrayList<>();
                gains.add((float)item.getGain());
                soundMap.put(item.getType(),gains);
            }
        }
        // HashMap iteration order is unspecified, so the order of entries in the list is not
        // fixed.
        for (String key : soundMap.keySet()) {
            ArrayList<Float> value = soundMap.get(key);
            // Each key holds at least one gain, so no entry gets an empty array.
            float[] gains = new float[value.size()];
            for (int i = 0; i < value.size(); i++) {
                gains[i] = value.get(i);
            }
            customiseEqDataList.add(new ArtistData(key,gains,R.drawable.shape_bg_customise));
        }
        customiseEqAdapter.notifyDataSetChanged();
    }

    @Event({R.id.tv_equaliser_toggle_text})
    private void equaliserToggle(View v){
        equaliserToggle = !equaliserToggle;
        equaliserToggleIconIv.setSelected(equaliserToggle);
        // Turning off clears selections and restores Constants.localGains on chart and headset.
        // Turning on sends nothing until an entry is tapped.
        if(!equaliserToggle){
            for (ArtistData item : customiseEqDataList) {
                item.setSelected(false);
            }
            chart.setChartData(dbModel.putChartEntry(Constants.localGains));
            dbModel.sendCmdToHeadset(Constants.freqs, Constants.bws, Constants.localGains);
        }
        // Updated before the rebind, so redrawn rows use the new switch state.
        customiseEqAdapter.setCanChoose(equaliserToggle);
        customiseEqAdapter.notifyDataSetChanged();
    }

    @Subscriber(tag = "ON_AIROHA_PEQ_STATUS_UI_LISTENER")
    private void onAirohaPeqStatusUIListener(PeqUiDataStru peqUiDataStru){
        originalGains = dbModel.getHeadsetParams(peqUiDataStru);
        // select the first entry whose gains match the headset's current gains
        for (int i = 0; i < customiseEqDataList.size(); i++) {
            float[] artistGains = customiseEqDataList.get(i).getGains();
            boolean isThisGain = true;
            // Exact float equality over the entry's length; the first fully matching entry is
            // marked and the search ends. With no match, nothing is marked.
            for (int j = 0; j < artistGains.length; j++) {
               if(originalGains[j]!= artistGains[j]){
                   isThisGain = false;
                   break;
               }
            }
            if(isThisGain){
                customiseEqDataList.get(i).setSelected(true);
                break;
            }
        }
        customiseEqAdapter.notifyDataSetChanged();
        // The chart shows the headset's actual gains whether or not an entry matched.
        chart.setChartData(dbModel.putChartEntry(originalGains));
    }

    @Subscriber(tag = "ON_AIROHA_PEQ_STATUS_ACTION_COMPLETE")
    public void OnActionCompleted(AirohaPeqMgr.Action action){
        // Any other action completes silently.
        if(action == AirohaPeqMgr.Action.SaveUiData){
            ToastUtil.toast("change success!");
        }
    }

    @Subscriber(tag = "ON_AIROHA_CONNECT_STATE_CHANGE")
    private void onAirohaConnectStateChange(String stateTag) {
        // Only the disconnect tag closes the screen; other states are ignored.
        switch (stateTag) {
            case "ON_AIROHA_DISCONNECTED":
                finish();
                break;
        }
    }
}
