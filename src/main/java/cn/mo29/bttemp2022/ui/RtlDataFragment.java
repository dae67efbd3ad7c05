/*
 * Shows ten channels of live data held by the MyBle singleton: each channel has a temperature, a
 * heating indicator and a touch indicator, plus a compensation value and a hex message when the
 * app is not in the user UI version. When the view is created, it looks up the widgets through the
 * activity, registers this fragment for Bluetooth callbacks, hides toolbar menu group 0 and fills
 * every field from MyBle. Status, command and hex-message callbacks each read the latest state
 * from MyBle again and apply it on the UI thread. The callback is unregistered before every
 * navigation away and again in onDestroy.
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;

import cn.mo29.bttemp2022.MyBle;
import cn.mo29.bttemp2022.Protocol.ICmd;
import cn.mo29.bttemp2022.Protocol.MP;
import cn.mo29.bttemp2022.R;

public class RtlDataFragment extends Fragment implements IOnExAction {
    private static final String TAG= "RtlDataFragment";
    /**
     * Each array holds one slot per channel, ten in all; index i maps to the layout IDs ending in
     * i + 1, and updateUI never writes past index 9.
     */
    EditText[] et_rtl_temp = new EditText[10];
    ImageView[] iv_reliao = new ImageView[10];
    ImageView[] iv_touch = new ImageView[10];
    TextView[] tv_rtl_compensation = new TextView[10];
    EditText[] et_rtl_compensation = new EditText[10];

    TextView tv_updataTime;
    EditText et_hex_msg2;

    private TextView tv_rtl_date;
    /**
     * The toolbar belongs to the activity and is still null until onViewCreated assigns it, so
     * onBTStatus checks it for null.
     */
    Toolbar toolbar ;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this flag the fragment's onCreateOptionsMenu and onOptionsItemSelected are never
        // called.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_rtl_data, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // initView must run before updateUI and setHexMsg2 because both write into the fields it
        // fills. initData registers the callback before the toolbar is fetched, which is why
        // onBTStatus tolerates a null toolbar.
        initView();
        initData();
        toolbar = getActivity().findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Unregistering before navigateUp stops MyBle from calling into a fragment that is
                // leaving the screen.
                MyBle.getInstance().unRegBTStatusCallBack(RtlDataFragment.this);
                Log.e(TAG, "toolbar goback onClick");
                NavHostFragment.findNavController(RtlDataFragment.this)
                        .navigateUp();
            }
        });

        // Hides the toolbar menu items in group 0 while this screen is shown.
        toolbar.getMenu().setGroupVisible(0, false);

        updateUI();
        setHexMsg2();
    }


    private void initView(){
        tv_rtl_date = getActivity().findViewById(R.id.tv_rtl_date);


        et_rtl_temp[0] = getActivity().findViewById(R.id.et_rtl_temp1);
        et_rtl_temp[1] = getActivity().findViewById(R.id.et_rtl_temp2);
        et_rtl_temp[2] = getActivity().findViewById(R.id.et_rtl_temp3);
        et_rtl_temp[3] = getActivity().findViewById(R.id.et_rtl_temp4);
        et_rtl_temp[4] = getActivity().findViewById(R.id.et_rtl_temp5);
        et_rtl_temp[5] = getActivity().findViewById(R.id.et_rtl_temp6);
        et_rtl_temp[6] = getActivity().findViewById(R.id.et_rtl_temp7);
        et_rtl_temp[7] = getActivity().findViewById(R.id.et_rtl_temp8);
        et_rtl_temp[8] = getActivity().findViewById(R.id.et_rtl_temp9);
        et_rtl_temp[9] = getActivity().findViewById(R.id.et_rtl_temp10);

        iv_reliao[0] = getActivity().findViewById(R.id.iv_reliao_1);
        iv_reliao[1] = getActivity().findViewById(R.id.iv_reliao_2);
        iv_reliao[2] = getActivity().findViewById(R.id.iv_reliao_3);
        iv_reliao[3] = getActivity().findViewById(R.id.iv_reliao_4);
        iv_reliao[4] = getActivity().findViewById(R.id.iv_reliao_5);
        iv_reliao[5] = getActivity().findViewById(R.id.iv_reliao_6);
        iv_reliao[6] = getActivity().findViewById(R.id.iv_reliao_7);
        iv_reliao[7] = getActivity().findViewById(R.id.iv_reliao_8);
        iv_reliao[8] = getActivity().findViewById(R.id.iv_reliao_9);
        iv_reliao[9] = getActivity().findViewById(R.id.iv_reliao_10);

        iv_touch[0] = getActivity().findViewById(R.id.iv_touch_1);
        iv_touch[1] = getActivity().findViewById(R.id.iv_touch_2);
        iv_touch[2] = getActivity().findViewById(R.id.iv_touch_3);
        iv_touch[3] = getActivity().findViewById(R.id.iv_touch_4);
        iv_touch[4] = getActivity().findViewById(R.id.iv_touch_5);
        iv_touch[5] = getActivity().findViewById(R.id.iv_touch_6);
        iv_touch[6] = getActivity().findViewById(R.id.iv_touch_7);
        iv_touch[7] = getActivity().findViewById(R.id.iv_touch_8);
        iv_touch[8] = getActivity().findViewById(R.id.iv_touch_9);
        iv_touch[9] = getActivity().findViewById(R.id.iv_touch_10);

        tv_updataTime = getActivity().findViewById(R.id.tv_updataTime);
        et_hex_msg2 = getActivity().findViewById(R.id.et_hex_msg2);

        tv_rtl_compensation[0] = getActivity().findViewById(R.id.tv_rtl_compensation1);
        tv_rtl_compensation[1] = getActivity().findViewById(R.id.tv_rtl_compensation2);
        tv_rtl_compensation[2] = getActivity().findViewById(R.id.tv_rtl_compensation3);
        tv_rtl_compensation[3] = getActivity().findViewById(R.id.tv_rtl_compensation4);
        tv_rtl_compensation[4] = getActivity().findViewById(R.id.tv_rtl_compensation5);
        tv_rtl_compensation[5] = getActivity().findViewById(R.id.tv_rtl_compensation6);
        tv_rtl_compensation[6] = getActivity().findViewById(R.id.tv_rtl_compensation7);
        tv_rtl_compensation[7] = getActivity().findViewById(R.id.tv_rtl_compensation8);
        tv_rtl_compensation[8] = getActivity().findViewById(R.id.tv_rtl_compensation9);
        tv_rtl_compensation[9] = getActivity().findViewById(R.id.tv_rtl_compensation10);

        et_rtl_compensation[0] = getActivity().findViewById(R.id.et_rtl_compensation1);
        et_rtl_compensation[1] = getActivity().findViewById(R.id.et_rtl_compensation2);
        et_rtl_compensation[2] = getActivity().findViewById(R.id.et_rtl_compensation3);
        et_rtl_compensation[3] = getActivity().findViewById(R.id.et_rtl_compensation4);
        et_rtl_compensation[4] = getActivity().findViewById(R.id.et_rtl_compensation5);
        et_rtl_compensation[5] = getActivity().findViewById(R.id.et_rtl_compensation6);
        et_rtl_compensation[6] = getActivity().findViewById(R.id.et_rtl_compensation7);
        et_rtl_compensation[7] = getActivity().findViewById(R.id.et_rtl_compensation8);
        et_rtl_compensation[8] = getActivity().findViewById(R.id.et_rtl_compensation9);
        et_rtl_compensation[9] = getActivity().findViewById(R.id.et_rtl_compensation10);

        // The UI version decides the layout: the user version hides every compensation label and
        // field and the hex message field, and any other version shows them. et_hex_msg2 is set on
        // each pass, but only its final state matters.
        for (int ii = 0; ii < 10; ii++) {
            if(MyBle.getInstance().getAppUIVer() == MyBle.APP_UI_VER_USER){
                tv_rtl_compensation[ii].setVisibility(View.GONE);
                et_rtl_compensation[ii].setVisibility(View.GONE);
                et_hex_msg2.setVisibility(View.GONE);
            }else {
                tv_rtl_compensation[ii].setVisibility(View.VISIBLE);
                et_rtl_compensation[ii].setVisibility(View.VISIBLE);
                et_hex_msg2.setVisibility(View.VISIBLE);
            }
        }
    }

    private void initData(){

        //注册蓝牙事件
        MyBle.getInstance().regBTStatusCallBack(this);
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Covers exits that do not pass through the toolbar or menu handlers, which also
        // unregister on their own.
        MyBle.getInstance().unRegBTStatusCallBack(this);
    }

    @Override
    public void onEventBusAction(String msg, Object object) {

    }

    @Override
    public void onBTStatus(int flg){
        // The toolbar is only changed on the UI thread. A disconnect also refreshes the channel
        // values, a connection appends the device MAC to the subtitle, and any unlisted flag value
        // changes nothing.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (toolbar != null) {
                    if (flg == BT_STATUS_DIS_CONNECT)  {
                        toolbar.setSubtitle(getString(R.string.txt_dev_dis_conect));
                        updateUI();
                    } else if (flg == BT_STATUS_CONNECTING) {
                        toolbar.setSubtitle(getString(R.string.txt_dev_conectting));
                    } else if (flg == BT_STATUS_CONNECT_OK) {
                        toolbar.setSubtitle(getString(R.string.txt_dev_conect)+ ":" + MyBle.getInstance().getDevMAC());
                    }
                }
            }
        });
    }



    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);

        // Inflate the menu; this adds items to the action bar if it is present.
        getActivity().getMenuInflater().inflate(R.menu.menu_main, menu);

    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            MyBle.getInstance().unRegBTStatusCallBack(this);
            NavHostFragment.findNavController(RtlDataFragment.this)
                    .navigate(R.id.action_RtlDataFragment_to_SettingFragment);
            return true;
        }else if (id == R.id.action_rtldata) {

            return true;
        }else if (id == R.id.action_rtlViewAA) {
            MyBle.getInstance().unRegBTStatusCallBack(this);
            NavHostFragment.findNavController(RtlDataFragment.this)
                    .navigate(R.id.action_RtlDataFragment_to_RtlViewAAFragment);
            return true;
        }else if (id == R.id.action_rtlViewBB) {
            MyBle.getInstance().unRegBTStatusCallBack(this);
            NavHostFragment.findNavController(RtlDataFragment.this)
                    .navigate(R.id.action_RtlDataFragment_to_RtlViewBBFragment);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRcvCmd(int cmd, Object object) {
        // Only CMD_RTL_UPLOAD refreshes the values and other commands are ignored. updateUI posts
        // to the UI thread itself, so this can be called from any thread.
        if(cmd == ICmd.CMD_RTL_UPLOAD){
            updateUI();
        }
    }

    @Override
    public void onUpdateHexMsg() {
        // The hex message lives in MyBle; this only copies its latest value into the text field on
        // the UI thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setHexMsg2();
            }
        });

    }

    private void updateUI(){
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The fragment may have left its activity since this was posted.
                if (getActivity() == null) {
                    return;
                }
                // The values are read fresh from MyBle on every refresh, so the fragment keeps no
                // copy of its own between updates.
                int[] v = MyBle.getInstance().getAckRtlData();

                // Each value: bits 0-15 temperature in 1/100, bits 16-23 signed compensation,
                // bit 24 heating flag, bit 25 touch flag
                for (int ii = 0; ii < v.length; ii++) {
                    // The masked value is shifted down by 16, and the byte cast keeps its low 8
                    // bits as a signed number. For example, a shifted value of 0x05 gives 5 and
                    // 0xFF gives -1.
                    byte tc = (byte) ((v[ii] & MP.MARK_RTLDAT_COMPENSATE) >> 16);
                    // Masking keeps only the temperature field, and because t is a double the
                    // division keeps the fraction: a raw 2534 becomes 25.34.
                    double t = (MP.MARK_RTLDAT_TEMP & v[ii]);
                    t = t / 100;

                    boolean heatFlg = false;
                    boolean touchFlg = false;

                    // A flag counts as set only when every bit of its mask is set in the value.
                    if (MP.MARK_RTLDAT_HEATING == (v[ii] & MP.MARK_RTLDAT_HEATING)) {
                        heatFlg = true;
                    }
                    if (MP.MARK_RTLDAT_TOUCH == (v[ii] & MP.MARK_RTLDAT_TOUCH)) {
                        touchFlg = true;
                    }
                    // The user version folds the signed compensation into the displayed
                    // temperature, so 25.34 with -1 shows about 24.34. Other versions show the raw
                    // temperature and the compensation in its own field.
                    if(MyBle.getInstance().getAppUIVer() == MyBle.APP_UI_VER_USER){
                        t = t + tc;
                    }else {
                        et_rtl_compensation[ii].setText("" + tc);
                    }
                    et_rtl_temp[ii].setText("" + t);
                    iv_reliao[ii].setActivated(heatFlg);
                    iv_touch[ii].setActivated(touchFlg);

                    // Stops after index 9 because every view array has ten slots, so a longer
                    // value array would otherwise index past them. A shorter array leaves the
                    // remaining fields unchanged.
                    if (ii >= 9) {
                        break;
                    }
                }

                // The update time from MyBle is appended to the localized prefix string.
                String up_time = getActivity().getResources().getString(R.string.update_data_time) + MyBle.getInstance().getAckRtlDataUpdateTime();
                tv_updataTime.setText(up_time);

            }
        });

    }

    private void setHexMsg2(){
        // Called once on view creation and again on each onUpdateHexMsg. Callers must already be
        // on the UI thread because this sets the text directly.
        et_hex_msg2.setText(MyBle.getInstance().getHexMsg());
    }
}
