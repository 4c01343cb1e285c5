/*
 * Shows five fixed equaliser presets in a list with a preview chart. While the equaliser switch is
 * on, the user can pick a preset, and its gains go to the headset. BaseActivity.onCreate runs
 * setup: initView builds the adapter over artistDataList, then initData fills that list, draws
 * Constants.localGains and asks AirohaPeqMgr for the headset's current data. The reply comes
 * through the EventBus subscriber, which marks the matching preset and redraws the chart. The
 * equaliserToggle flag is shared by the click handler and the switch handler, and it gates both.
 */
package com.drabenia.page.activity;

import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airoha.android.lib.peq.AirohaPeqMgr;
import com.airoha.android.lib.peq.PeqUiDataStru;
import com.braneno.kupoo.tool.util.AirohaLinkUtil;
import com.braneno.kupoo.tool.util.Constants;
import com.braneno.kupoo.tool.util.DpPxUtils;
import com.braneno.kupoo.tool.util.ItemDecorationUtil;
import com.braneno.kupoo.tool.util.ToastUtil;
import com.braneno.kupoo.tool.util.model.BaseModel;
import com.braneno.kupoo.tool.widget.DragLineChart;
import com.jalbebex.framework.voice.R;
import com.drabenia.beans.ArtistData;
import com.drabenia.page.widget.adapter.ArtistTypeAdapter;

import java.util.ArrayList;

import org.simple.eventbus.Subscriber;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_base_with_rv)
public class ArtistActivity extends BaseActivity {
    @ViewInject(R.id.iv_equaliser_toggle_icon)
    protected ImageView equaliserToggleIconIv;
    @ViewInject(R.id.chart)
    protected DragLineChart chart;
    @ViewInject(R.id.rv_base)
    protected RecyclerView artistTypeRv;

    private BaseModel baseModel;
    private ArrayList<ArtistData> artistDataList = new ArrayList<>();
    private ArtistTypeAdapter artistTypeAdapter;
    /**
     * Last gains read from the headset through baseModel.getHeadsetParams; only the status
     * subscriber sets it.
     */
    private float[] originalGains;
    /**
     * Set to true in initView. While it is false, item clicks only show a toast, and the adapter
     * is told it cannot choose.
     */
    private boolean equaliserToggle;

    @Override
    protected void initView() {
        super.initView();
        setTitleText(R.string.artist);
        equaliserToggle = true;
        equaliserToggleIconIv.setSelected(equaliserToggle);
        initArtistTypeRv();
        // The chart is a read-only preview here; gains change only when a preset is picked.
        chart.setTouchEnabled(false);
    }

    @Override
    protected void initData() {
        super.initData();
        baseModel = new BaseModel();
        // Must run after initView, because it calls notifyDataSetChanged on the adapter created in
        // initArtistTypeRv.
        fillArtistTypeList();
        chart.setChartData(baseModel.putChartEntry(Constants.localGains));
        // Requests the headset's EQ data; the result comes back through
        // onAirohaPeqStatusUIListener.
        AirohaLinkUtil.getAirohaPeqMgr().loadPeqUiData(1, AirohaPeqMgr.TargetDeviceEnum.DUAL);
    }


    private void initArtistTypeRv(){
        artistTypeRv.setLayoutManager(new LinearLayoutManager(this));
        artistTypeRv.addItemDecoration(ItemDecorationUtil.getHorDivider(0, DpPxUtils.dip2px(8.0f)));
        artistTypeAdapter = new ArtistTypeAdapter(this, artistDataList);
        artistTypeAdapter.openLoadAnimation(false);
        artistTypeAdapter.setCanChoose(equaliserToggle);
        artistTypeAdapter.setOnItemClickListener(new ArtistTypeAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(ArtistData artistData) {
                if(!equaliserToggle){
                    ToastUtil.toast(getString(R.string.disable_equaliser));
                    return;
                }
                // Selection is by name, so exactly one preset ends up selected as long as the
                // preset names differ; the whole list is then rebound.
                for (ArtistData item : artistDataList) {
                    if(artistData.getTypeName().equals(item.getTypeName())){
                        item.setSelected(true);
                    }else {
                        item.setSelected(false);
                    }
                }
                artistTypeAdapter.notifyDataSetChanged();
                // The chart and the headset get the same gain array, and the headset command pairs
                // it with Constants.freqs and Constants.bws.
                chart.setChartData(baseModel.putChartEntry(artistData.getGains()));
                baseModel.sendCmdToHeadset(Constants.freqs, Constants.bws, artistData.getGains());
            }
        });
        artistTypeRv.setAdapter(artistTypeAdapter);
    }

    private void fillArtistTypeList() {
        // Entries go into the list that initArtistTypeRv passed to the adapter, so notifying
        // afterwards is enough to show them.
        artistDataList.add(new ArtistData(getString(R.string.classic), Constants.classicGains,R.drawable.shape_bg_classic));
        artistDataList.add(new ArtistData(getString(R.string.pop), Constants.popGains,R.drawable.shape_bg_pop));
        artistDataList.add(new ArtistData(getString(R.string.jazz), Constants.jazzGains,R.drawable.shape_bg_jazz));
        artistDataList.add(new ArtistData(getString(R.string.rock), Constants.rockGains,R.drawable.shape_bg_rock));
        artistDataList.add(new ArtistData(getString(R.string.folk), Constants.folkGains,R.drawable.shape_bg_folk));
        artistTypeAdapter.notifyDataSetChanged();
    }

    @Event({R.id.tv_equaliser_toggle_text})
    private void equaliserToggle(View v){
        // Turning off clears every selection and restores Constants.localGains on both chart and
        // headset. Turning on sends nothing, so no preset is active until the user taps one.
        equaliserToggle = !equaliserToggle;
        equaliserToggleIconIv.setSelected(equaliserToggle);
        if(!equaliserToggle){
            for (ArtistData item : artistDataList) {
                item.setSelected(false);
            }
            chart.setChartData(baseModel.putChartEntry(Constants.localGains));
            baseModel.sendCmdToHeadset(Constants.freqs, Constants.bws, Constants.localGains);
        }
        // setCanChoose comes before the rebind, so the redrawn rows reflect the new switch state.
        artistTypeAdapter.setCanChoose(equaliserToggle);
        artistTypeAdapter.notifyDataSetChanged();
    }

    @Subscriber(tag = "ON_AIROHA_PEQ_STATUS_UI_LISTENER")
    private void onAirohaPeqStatusUIListener(PeqUiDataStru peqUiDataStru){
        originalGains = baseModel.getHeadsetParams(peqUiDataStru);
        // select the first preset whose gains match the headset's current gains
        for (int i = 0; i < artistDataList.size(); i++) {
            float[] artistGains = artistDataList.get(i).getGains();
            boolean isThisGain = true;
            // Uses exact float equality over the preset's length. For example, if the headset
            // gains equal Constants.popGains value for value, pop is marked and the search stops,
            // so the first match wins.
            for (int j = 0; j < artistGains.length; j++) {
               if(originalGains[j]!= artistGains[j]){
                   isThisGain = false;
                   break;
               }
            }
            // This only marks a match. Earlier selections are not cleared here, and if no preset
            // matches, no entry changes.
            if(isThisGain){
                artistDataList.get(i).setSelected(true);
                break;
            }
        }
        artistTypeAdapter.notifyDataSetChanged();
        // The chart shows the headset's actual gains even when no preset matches.
        chart.setChartData(baseModel.putChartEntry(originalGains));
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
        // Only the disconnect tag closes the screen; any other state string is ignored.
        switch (stateTag) {
            case "ON_AIROHA_DISCONNECTED":
                finish();
                break;
        }
    }
}
