/*
 * Shows live temperatures for sensors 4, 5 and 6 on three tiles, with a detail panel that opens
 * when a tile is tapped. onViewCreated binds and labels the tiles, draws MyBle's current data,
 * then registers for Bluetooth status callbacks. updateUI unpacks MyBle's packed per-sensor words,
 * keeps only sensors 4 to 6, and writes each one through showSensorViewsData, which also redraws
 * the panel if it is open on that tile. showInfo reads its values back from the tile. Every
 * navigation path unregisters the callback before leaving.
 */
package cn.mo29.bttemp2022.ui;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;

import cn.mo29.bttemp2022.MyBle;
import cn.mo29.bttemp2022.Protocol.ICmd;
import cn.mo29.bttemp2022.Protocol.MP;
import cn.mo29.bttemp2022.R;

public class RtlViewBBFragment  extends Fragment implements IOnExAction {
    private static final String TAG = "RtlViewBBFragment";
    Toolbar toolbar;
    /**
     * Tile order matches msv_ch9..msv_ch11 and sensors 4..6. The click listener and
     * showSensorViewsData rely on it.
     */
    private MySensorView[] mySensorViews = new MySensorView[3];
    private TextView tv_updataTime;
    MyInfoView my_info_view;
    /**
     * The tile index (0..2) the panel last showed. It starts at 0.
     */
    int showInfoIndex = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Required so that the menu callbacks below are invoked for this fragment.
        setHasOptionsMenu(true);

    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        return inflater.inflate(R.layout.fragment_rtl_view_bb, container, false);

    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Tiles must be bound before initData, because updateUI writes into them.
        initView();
        initData();
        // The toolbar belongs to the activity. onBTStatus changes its subtitle.
        toolbar = getActivity().findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The fragment unregisters before navigating up, so status callbacks stop reaching
                // this fragment.
                MyBle.getInstance().unRegBTStatusCallBack(RtlViewBBFragment.this);

                Log.e(TAG, "toolbar goback onClick");
                NavHostFragment.findNavController(RtlViewBBFragment.this)
                        .navigateUp();
            }
        });
        // Hides the toolbar's menu group 0 while this screen is shown.
        toolbar.getMenu().setGroupVisible(0,false);
        // Registered last, once the toolbar and tiles are ready.
        MyBle.getInstance().regBTStatusCallBack(this);
    }

    private void initView() {
        tv_updataTime = getActivity().findViewById(R.id.tv_updataTime_bb);
        mySensorViews[0] = getActivity().findViewById(R.id.msv_ch9);
        mySensorViews[0].setSensorId("4");
        mySensorViews[1] = getActivity().findViewById(R.id.msv_ch10);
        mySensorViews[1].setSensorId("5");
        mySensorViews[2] = getActivity().findViewById(R.id.msv_ch11);
        mySensorViews[2].setSensorId("6");
        my_info_view=getActivity().findViewById(R.id.my_info_view_bb);

        // One shared listener serves all tiles and the panel. It dispatches by view ID.
        for (int i = 0; i < mySensorViews.length; i++) {
            mySensorViews[i].setOnClickListener(myOnClickListener);
        }
        my_info_view.setOnClickListener(myOnClickListener);
    }

    private void initData() {
        updateUI();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters again for exits that do not pass through the toolbar or menu handlers.
        MyBle.getInstance().unRegBTStatusCallBack(this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflate the menu; this adds items to the action bar if it is present.
        super.onCreateOptionsMenu(menu, inflater);
        getActivity().getMenuInflater().inflate(R.menu.menu_main, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();


        //noinspection SimplifiableIfStatement
        Log.e(TAG,"RtlViewBBFragment menu ="+id);
        // Every navigation branch unregisters before navigating.
        if (id == R.id.action_settings) {
            MyBle.getInstance().unRegBTStatusCallBack(RtlViewBBFragment.this);
            NavHostFragment.findNavController(RtlViewBBFragment.this)
                    .navigate(R.id.action_RtlViewBBFragment_to_SettingFragment);
            return true;
        }else if(id == R.id.action_rtldata){
            MyBle.getInstance().unRegBTStatusCallBack(RtlViewBBFragment.this);
            NavHostFragment.findNavController(RtlViewBBFragment.this)
                    .navigate(R.id.action_RtlViewBBFragment_to_RtlDataFragment);
            return true;
        }else if(id== R.id.action_rtlViewAA){
            MyBle.getInstance().unRegBTStatusCallBack(RtlViewBBFragment.this);
            NavHostFragment.findNavController(RtlViewBBFragment.this)
                    .navigate(R.id.action_RtlViewBBFragment_to_RtlViewAAFragment);
            return true;
        }

        // Items not handled here go to the default handling.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onEventBusAction(String action, Object data) {

    }

    @Override
    public void onBTStatus(int flg) {
        // Posted to the UI thread because it changes views.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (toolbar != null) {
                    if (flg == BT_STATUS_DIS_CONNECT) {
                        toolbar.setSubtitle(getString(R.string.txt_dev_dis_conect));
                        // On disconnect, the tiles are redrawn from the data MyBle still holds.
                        updateUI();
                    } else if (flg == BT_STATUS_CONNECTING) {
                        toolbar.setSubtitle(getString(R.string.txt_dev_conectting));
                    } else if (flg == BT_STATUS_CONNECT_OK) {
                        toolbar.setSubtitle(getString(R.string.txt_dev_conect) + ":" + MyBle.getInstance().getDevMAC());
                    }
                }
            }
        });

    }

    @Override
    public void onRcvCmd(int cmd, Object data) {
        // Only the realtime upload command refreshes the screen.
        if (cmd == ICmd.CMD_RTL_UPLOAD) {
            updateUI();
        }
    }

    @Override
    public void onUpdateHexMsg() {

    }


    private void updateUI() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The fragment may have left its activity since this was posted.
                if (getActivity() == null) {
                    return;
                }
                // Index ii in this array is sensor ii + 1. Only indices 3 to 5 reach a tile here.
                int[] v = MyBle.getInstance().getAckRtlData();
                if (v == null) {
                    return;
                }
                for (int ii = 0; ii < v.length; ii++) {

                    // Hundredths of a degree: a masked value of 2534 becomes 25.34.
                    double t = v[ii] & MP.MARK_RTLDAT_TEMP;
                    t = t / 100.0f;
                    // t1 stays uncompensated and is what the tile stores.
                    double t1 = t;
                    // The byte cast makes the compensation signed, in the range -128..127. A field
                    // of 254 reads as -2.
                    byte tc = (byte) ((v[ii] & MP.MARK_RTLDAT_COMPENSATE)>>16);
                    boolean heatFlg;
                    if (MP.MARK_RTLDAT_HEATING == (v[ii] & MP.MARK_RTLDAT_HEATING)) {
                        heatFlg = true;
                    } else {
                        heatFlg = false;
                    }
                    boolean touchFlg;
                    if (MP.MARK_RTLDAT_TOUCH == (v[ii] & MP.MARK_RTLDAT_TOUCH)) {
                        touchFlg = true;
                    } else {
                        touchFlg = false;
                    }
                    // User UI version only: the title shows the reading plus compensation, for
                    // example 25.34 + (-2) = 23.34.
                    if (MyBle.getInstance().getAppUIVer() == MyBle.APP_UI_VER_USER) {
                        t += tc;
                    }


                    // Skips sensors outside 4..6. Without this check, showSensorViewsData would
                    // write them to tile 0.
                    if (sensorIDInWaWaUi(ii)) {
                        showSensorViewsData(ii, t + "°C", heatFlg, touchFlg, t1, tc);
                    }
                }
                // The timestamp line is updated on every refresh.
                String up_time=getActivity().getResources().getString(R.string.update_data_time)+ MyBle.getInstance().getAckRtlDataUpdateTime();
                tv_updataTime.setText(up_time);
            }
        });

    }

    /**
     * Maps tile view IDs to indices 0..2. Tapping the panel hides it.
     */
    View.OnClickListener myOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int vID=v.getId();
            Log.e(TAG,"myOnClickListener 点击:id="+vID);
            if ((vID == R.id.msv_ch9)) {
                showInfo(0);
            } else if ((vID == R.id.msv_ch10)) {
                showInfo(1);
            } else if ((vID == R.id.msv_ch11)) {
                showInfo(2);
            }else if((vID == R.id.my_info_view_bb)) {
                my_info_view.setVisibility(View.INVISIBLE);
                Log.e(TAG, "myOnClickListener my_info_view 隐藏了");
            }
        }
    };

    /**
     * Remembers which tile is open, then builds the panel text from that tile's stored values
     * rather than from MyBle.
     */
    private void showInfo(int index){
        showInfoIndex=index;
        MyBle.getInstance().getAckRtlData();
        int tc=mySensorViews[index].getTc();
        double t=mySensorViews[index].getT();
        boolean heatFlg=mySensorViews[index].isHeatFlg();
        boolean touchFlg=mySensorViews[index].isTouchFlg();


        String tmpStr="";
        tmpStr=getActivity().getResources().getString(R.string.my_info_id)+mySensorViews[index ].getSensorId();
        my_info_view.setTxtId(tmpStr);
        // In user mode the temperature includes tc and the compensation row is hidden. Otherwise
        // the raw value and tc are both shown.
        if (MyBle.getInstance().getAppUIVer() == MyBle.APP_UI_VER_USER) {
            t += tc;
            my_info_view.setTxtCompensationVisible(false);
        }else {
            my_info_view.setTxtCompensationVisible(true);
        }
        tmpStr=getActivity().getResources().getString(R.string.my_info_temp)+ t + "°C";
        my_info_view.setTxtTemp(tmpStr);
        tmpStr=getActivity().getResources().getString(R.string.my_info_compensation)+ tc + "°C";
        my_info_view.setTxtCompensation(tmpStr);

        tmpStr=getActivity().getResources().getString(R.string.my_info_heat);
        if (heatFlg){
            tmpStr+=getActivity().getResources().getString(R.string.my_txt_yse);
        }else {
            tmpStr+=getActivity().getResources().getString(R.string.my_txt_no);
        }
        my_info_view.setTxtHeat(tmpStr);

        tmpStr=getActivity().getResources().getString(R.string.my_info_touch);
        if (touchFlg){
            tmpStr+=getActivity().getResources().getString(R.string.my_txt_yse);
        }else {
            tmpStr+=getActivity().getResources().getString(R.string.my_txt_no);
        }
        my_info_view.setTxtTouch(tmpStr);
        my_info_view.setVisibility(View.VISIBLE);
        Log.e(TAG,"showInfo my_info_view 显示,index="+index);
    }


    /**
     *
     * @return sensorID的ID是否显示在娃娃UI的BB界面上
     */
    private boolean sensorIDInWaWaUi(int sensorID) {
        // Sensor numbers are 1-based. The other sensors appear on the AA screen.
        int[] wawaSensorID = new int[]{4, 5, 6};

        // Index 3 becomes sensor 4, which is the first sensor on this screen.
        int v = sensorID + 1;
        for (int i = 0; i < wawaSensorID.length; i++) {
            if (v == wawaSensorID[i]) {
                return true;
            }
        }
        return false;
    }

    /**
     * 显示娃娃UI的BB界面上
     */
    private void showSensorViewsData(int sensorID, String txt, boolean heatFlg, boolean touchFlg, double t, int tc) {
        // Sensors 4, 5 and 6 map in order to tiles 0, 1 and 2.
        int view_index = 0;
        int v = sensorID + 1;
        switch (v) {
            case 4:
                view_index = 0;
                break;
            case 5:
                view_index = 1;
                break;
            case 6:
                view_index = 2;
                break;

        }
        mySensorViews[view_index].setTitleTxt(txt);
        mySensorViews[view_index].setHeatActivated(heatFlg);
        mySensorViews[view_index].setTouchActivated(touchFlg);
        mySensorViews[view_index].setT(t);
        mySensorViews[view_index].setTc(tc);

        // Redraws the panel only when it is visible and showing the tile that was just written.
        if((showInfoIndex==view_index)&&(my_info_view.getVisibility()==View.VISIBLE)){
            showInfo(showInfoIndex);
        }
    }
}
