/*
 * Shows live temperatures for seven sensors on eight tiles and opens a detail panel when a tile is
 * tapped. In onViewCreated the fragment binds and labels the tiles, draws any data already held by
 * MyBle, and then registers itself for Bluetooth status callbacks. Each refresh in updateUI
 * unpacks MyBle's packed per-sensor words. It keeps sensors 1, 2, 3, 7, 8, 9 and 10 and writes
 * each one to its tile through showSensorViewsData, which also redraws the open panel. showInfo
 * reads its values back from the tiles. Every way out of the screen unregisters the callback
 * first.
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

public class RtlViewAAFragment extends Fragment implements IOnExAction {
    private static final String TAG = "RtlViewAAFragment";
    /**
     * This is the activity's toolbar, not a view in this layout. Its subtitle shows the connection
     * state.
     */
    Toolbar toolbar;
    /**
     * Tiles are ordered by the msv_ch1..msv_ch8 layout IDs, not by sensor number. The click
     * listener and showSensorViewsData both depend on this order.
     */
    private MySensorView[] mySensorViews = new MySensorView[8];
    private TextView tv_updataTime;
    /**
     * A single detail panel that all eight tiles share. It is hidden by tapping on it.
     */
    MyInfoView my_info_view;
    /**
     * The tile index (0..7) the panel last showed. It starts at 0 before any tap.
     */
    int showInfoIndex = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call, onCreateOptionsMenu and onOptionsItemSelected are not invoked for
        // this fragment.
        setHasOptionsMenu(true);

    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        return inflater.inflate(R.layout.fragment_rtl_view_aa, container, false);

    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // initView fills mySensorViews before initData runs, because updateUI writes into those
        // tiles and into tv_updataTime.
        initView();
        initData();
        toolbar = getActivity().findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The fragment unregisters before leaving, so status callbacks stop reaching a
                // screen that is going away.
                MyBle.getInstance().unRegBTStatusCallBack(RtlViewAAFragment.this);

                Log.e(TAG, "toolbar goback onClick");
                NavHostFragment.findNavController(RtlViewAAFragment.this)
                        .navigateUp();
            }
        });
        // Hides the toolbar's menu group 0 while this screen is shown.
        toolbar.getMenu().setGroupVisible(0,false);
        // Registration comes last, after the toolbar and tiles are bound, so a status callback
        // finds them set.
        MyBle.getInstance().regBTStatusCallBack(this);

    }

    private void initView() {
        tv_updataTime = getActivity().findViewById(R.id.tv_updataTime_aa);
        mySensorViews[0] = getActivity().findViewById(R.id.msv_ch1);
        // Labels follow sensor numbering: tile 0 is sensor 2 and tile 1 is sensor 1, matching the
        // switch in showSensorViewsData.
        mySensorViews[0].setSensorId("2");
        mySensorViews[1] = getActivity().findViewById(R.id.msv_ch2);
        mySensorViews[1].setSensorId("1");
        mySensorViews[2] = getActivity().findViewById(R.id.msv_ch3);
        mySensorViews[2].setSensorId("3-1");
        mySensorViews[3] = getActivity().findViewById(R.id.msv_ch4);
        mySensorViews[3].setSensorId("3-2");
        mySensorViews[4] = getActivity().findViewById(R.id.msv_ch5);
        mySensorViews[4].setSensorId("8");
        mySensorViews[5] = getActivity().findViewById(R.id.msv_ch6);
        mySensorViews[5].setSensorId("7");
        mySensorViews[6] = getActivity().findViewById(R.id.msv_ch7);
        mySensorViews[6].setSensorId("10");
        mySensorViews[7] = getActivity().findViewById(R.id.msv_ch8);
        mySensorViews[7].setSensorId("9");
        my_info_view=getActivity().findViewById(R.id.my_info_view_aa);

        // All tiles and the panel share one listener, which tells them apart by view ID.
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
        // Covers exits that skip the toolbar and menu handlers.
        MyBle.getInstance().unRegBTStatusCallBack(this);
    }

     @Override
     public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
         // Inflate the menu; this adds items to the action bar if it is present.
         super.onCreateOptionsMenu(menu, inflater);
         // Inflates with the activity's menu inflater rather than the one passed in.
         getActivity().getMenuInflater().inflate(R.menu.menu_main, menu);
     }

     @Override
     public boolean onOptionsItemSelected(MenuItem item) {
         int id = item.getItemId();


         //noinspection SimplifiableIfStatement
         Log.e(TAG,"RtlViewAAFragment menu ="+id);
         // Each navigation branch unregisters before navigating, the same way the toolbar back
         // button does.
         if (id == R.id.action_settings) {
             MyBle.getInstance().unRegBTStatusCallBack(RtlViewAAFragment.this);
             NavHostFragment.findNavController(RtlViewAAFragment.this)
                     .navigate(R.id.action_RtlViewAAFragment_to_SettingFragment);
             return true;
         }else if(id == R.id.action_rtldata){
             MyBle.getInstance().unRegBTStatusCallBack(RtlViewAAFragment.this);
             NavHostFragment.findNavController(RtlViewAAFragment.this)
                     .navigate(R.id.action_RtlViewAAFragment_to_RtlDataFragment);
             return true;
         }else if(id== R.id.action_rtlViewBB){
             MyBle.getInstance().unRegBTStatusCallBack(RtlViewAAFragment.this);
             NavHostFragment.findNavController(RtlViewAAFragment.this)
                     .navigate(R.id.action_RtlViewAAFragment_to_RtlViewBBFragment);
             return true;
         }

         // Items not handled here fall through to the default handling, which returns its own
         // result.
         return super.onOptionsItemSelected(item);
     }

    @Override
    public void onEventBusAction(String action, Object data) {

    }

    @Override
    public void onBTStatus(int flg) {
        // The status change is posted to the UI thread because the toolbar and tiles are views.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (toolbar != null) {
                    if (flg == BT_STATUS_DIS_CONNECT) {
                        toolbar.setSubtitle(getString(R.string.txt_dev_dis_conect));
                        // A disconnect redraws the tiles from whatever data MyBle still holds.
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
        // Only the realtime upload command triggers a refresh. Other commands are ignored.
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
                // Each element packs the reading for one sensor. Array index ii stands for sensor
                // number ii + 1.
                int[] v = MyBle.getInstance().getAckRtlData();
                if (v == null) {
                    return;
                }
                for (int ii = 0; ii < v.length; ii++) {

                    // The masked field holds hundredths of a degree, so a masked value of 2534
                    // becomes 25.34.
                    double t = v[ii] & MP.MARK_RTLDAT_TEMP;
                    t = t / 100.0f;
                    // t1 keeps the uncompensated reading for the tile, while t may have the
                    // compensation added below.
                    double t1 = t;
                    // The cast keeps the low 8 bits as a signed value, so the compensation lies in
                    // -128..127. A field of 254 reads as -2.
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
                    // The user UI version shows compensated values, for example 25.34 + (-2) =
                    // 23.34. Other versions show the raw reading.
                    if (MyBle.getInstance().getAppUIVer() == MyBle.APP_UI_VER_USER) {
                        t += tc;
                    }


                    // Only sensors placed on this layout pass. showSensorViewsData has no default
                    // case and would write any other number to tile 0.
                    if (sensorIDInWaWaUi(ii)) {
                        // The title gets the displayed value, but the tile stores the raw t1 and
                        // tc so that showInfo can apply the compensation again itself.
                        showSensorViewsData(ii, t + "°C", heatFlg, touchFlg, t1, tc);
                    }
                }
                // The timestamp is refreshed even when no tile on this layout changed.
                String up_time=getActivity().getResources().getString(R.string.update_data_time)+ MyBle.getInstance().getAckRtlDataUpdateTime();
                tv_updataTime.setText(up_time);
            }
        });

    }

    /**
     * Maps a tile's view ID to its array index. Tapping the panel itself hides it.
     */
    View.OnClickListener myOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int vID=v.getId();
            Log.e(TAG,"myOnClickListener 点击:id="+vID);
            if ((vID == R.id.msv_ch1)) {
                showInfo(0);
            } else if ((vID == R.id.msv_ch2)) {
                showInfo(1);
            } else if ((vID == R.id.msv_ch3)) {
                showInfo(2);
            }else if ((vID == R.id.msv_ch4)) {
                showInfo(3);
            }else if ((vID == R.id.msv_ch5)) {
                showInfo(4);
            }else if ((vID == R.id.msv_ch6)) {
                showInfo(5);
            }else if ((vID == R.id.msv_ch7)) {
                showInfo(6);
            }else if ((vID == R.id.msv_ch8)) {
                showInfo(7);
            }else if((vID == R.id.my_info_view_aa)) {
                // INVISIBLE hides the panel but keeps its layout space, unlike GONE.
                my_info_view.setVisibility(View.INVISIBLE);
                Log.e(TAG, "myOnClickListener my_info_view 隐藏了");
            }
        }
    };

    /**
     * Values come from the tile, not from MyBle, so the panel matches what the tile last drew.
     */
    private void showInfo(int index){
        // Remembered so showSensorViewsData can refresh the open panel on new data.
        showInfoIndex=index;
        int tc=mySensorViews[index].getTc();
        double t=mySensorViews[index].getT();
        boolean heatFlg=mySensorViews[index].isHeatFlg();
        boolean touchFlg=mySensorViews[index].isTouchFlg();

        String tmpStr="";
        tmpStr=getActivity().getResources().getString(R.string.my_info_id)+mySensorViews[index ].getSensorId();
        my_info_view.setTxtId(tmpStr);
        // Uses the same rule as updateUI: in user mode the stored raw value 25.34 with tc -2 shows
        // as 23.34, and the compensation row is hidden.
        if (MyBle.getInstance().getAppUIVer() == MyBle.APP_UI_VER_USER) {
            t += tc;
            my_info_view.setTxtCompensationVisible(false);
        }else {
            my_info_view.setTxtCompensationVisible(true);
        }
        tmpStr=getActivity().getResources().getString(R.string.my_info_temp)+ t + "°C";
        my_info_view.setTxtTemp(tmpStr);
        // The compensation text is set even when its row is hidden, so it is ready if the row
        // becomes visible.
        tmpStr=getActivity().getResources().getString(R.string.my_info_compensation)+ tc + "°C";
        Log.e(TAG,"TC="+tmpStr);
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
     * @return sensorID的ID是否显示在娃娃UI的AA界面上
     */
    private boolean sensorIDInWaWaUi(int sensorID) {
        // Sensor numbers are 1-based. Sensors 4, 5 and 6 appear on the BB screen instead.
        int[] wawaSensorID = new int[]{1, 2, 3, 7, 8, 9, 10};

        // Converts the array index to a sensor number. For example, index 6 becomes sensor 7,
        // which is in the list.
        int v = sensorID + 1;
        for (int i = 0; i < wawaSensorID.length; i++) {
            if (v == wawaSensorID[i]) {
                return true;
            }
        }
        return false;
    }

    /**
     * 显示娃娃UI的AA界面上
     */
    private void showSensorViewsData(int sensorID, String txt, boolean heatFlg, boolean touchFlg, double t, int tc) {
        // Converts the sensor number to a tile index. For example, sensor 1 goes to tile 1, sensor
        // 2 to tile 0 and sensor 7 to tile 5.
        int view_index = 0;
        int v = sensorID + 1;
        switch (v) {
            case 1:
                view_index = 1;
                break;
            case 2:
                view_index = 0;
                break;
            case 3:
                view_index = 2;
                break;
            case 7:
                view_index = 5;
                break;
            case 8:
                view_index = 4;
                break;
            case 9:
                view_index = 7;
                break;
            case 10:
                view_index = 6;
                break;
        }
        mySensorViews[view_index].setTitleTxt(txt);
        mySensorViews[view_index].setHeatActivated(heatFlg);
        mySensorViews[view_index].setTouchActivated(touchFlg);
        mySensorViews[view_index].setT(t);
        mySensorViews[view_index].setTc(tc);

        // sensor 3 is shown on two views (3-1 and 3-2)
        if (view_index == 2) {
            // After this step, view_index is 3, which is why the panel check below also matches
            // tile 2.
            view_index++;
            mySensorViews[view_index].setTitleTxt(txt);
            mySensorViews[view_index].setHeatActivated(heatFlg);
            mySensorViews[view_index].setTouchActivated(touchFlg);
            mySensorViews[view_index].setT(t);
            mySensorViews[view_index].setTc(tc);
        }

        // Re-renders the info panel if it is open on a tile just written (sensor 3 writes 2 and 3).
        if((showInfoIndex==view_index || (view_index==3 && showInfoIndex==2))&&(my_info_view.getVisibility()==View.VISIBLE)){
            showInfo(showInfoIndex);
        }
    }
}
