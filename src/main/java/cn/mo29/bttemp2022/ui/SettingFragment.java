/*
 * A settings screen that reads and writes a device's parameters, firmware version and BLE name
 * through the MyBle singleton. initView binds the fields and buttons. Each button checks its
 * inputs and sends one command, then shows a status line. MyBle calls back through IOnExAction
 * with link status, command replies and hex-log updates, and each callback runs its view work
 * through runOnUiThread. Replies only tell the screen to redraw from values MyBle already holds.
 * The fragment registers with MyBle in onViewCreated and unregisters before any navigation and
 * again in onDestroy.
 */
package cn.mo29.bttemp2022.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;

import cn.mo29.bttemp2022.MyBle;
import cn.mo29.bttemp2022.Protocol.ICmd;
import cn.mo29.bttemp2022.R;
import cn.mo29.bttemp2022.bt.Utils;

/**
 * While registered, MyBle calls this fragment's IOnExAction methods. Those methods change views,
 * so each one posts its body to the UI thread instead of touching views directly.
 */
public class SettingFragment extends Fragment implements IOnExAction {
    private static final String TAG = "SettingFragment";
    /**
     * This is the host activity's toolbar, shared with other screens. It is null until
     * onViewCreated runs, which is why onBTStatus checks it before use.
     */
    private Toolbar toolbar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this flag, onCreateOptionsMenu and onOptionsItemSelected are never called for
        // this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_setting, container, false);
    }

    /**
     * Low temperature in degrees with up to two decimals. It is sent as hundredths in slot 0 of
     * the 11-int parameter frame.
     */
    private EditText et_lower_temp;
    /**
     * Ten channel high temperatures. Index j maps to layout id et_hight_temp(j+1) and to frame
     * slot j+1.
     */
    private EditText[] et_hight_temp = new EditText[10];
    private EditText et_osver;
    private Button bt_read_args,bt_write_args,bt_read_osver,bt_soft_reset,bt_into_update_model;
    private TextView tv_msg;

    private EditText et_hex_msg;
    private EditText et_ble_name;
    private Button bt_set_ble_name;
    /**
     * Signed per-channel compensation in the range -127..127. It shares a frame slot with the high
     * temperature at the same index.
     */
    private EditText[] et_compensation_ = new EditText[10];

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // initView must run before updateUI, because updateUI writes into the fields it binds.
        initView();

        initData();

        toolbar = getActivity().findViewById(R.id.toolbar);
        // Unregistering before navigateUp means no MyBle callback reaches this fragment after it
        // leaves the screen.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyBle.getInstance().unRegBTStatusCallBack(SettingFragment.this);
                Log.e(TAG, "toolbar goback onClick");
                NavHostFragment.findNavController(SettingFragment.this).navigateUp();
            }
        });
        toolbar.getMenu().setGroupVisible(0,false);

        // Registration comes after the toolbar is set, so a status callback that arrives right
        // away can update the subtitle.
        MyBle.getInstance().regBTStatusCallBack(this);

        // Fills every field from values MyBle already caches, so the screen shows the last known
        // state without sending a command.
        updateUI();
    }

    private void initView() {
        et_lower_temp = getActivity().findViewById(R.id.et_lower_temp);
        et_hight_temp[0] = getActivity().findViewById(R.id.et_hight_temp1);
        et_hight_temp[1] = getActivity().findViewById(R.id.et_hight_temp2);
        et_hight_temp[2] = getActivity().findViewById(R.id.et_hight_temp3);
        et_hight_temp[3] = getActivity().findViewById(R.id.et_hight_temp4);
        et_hight_temp[4] = getActivity().findViewById(R.id.et_hight_temp5);
        et_hight_temp[5] = getActivity().findViewById(R.id.et_hight_temp6);
        et_hight_temp[6] = getActivity().findViewById(R.id.et_hight_temp7);
        et_hight_temp[7] = getActivity().findViewById(R.id.et_hight_temp8);
        et_hight_temp[8] = getActivity().findViewById(R.id.et_hight_temp9);
        et_hight_temp[9] = getActivity().findViewById(R.id.et_hight_temp10);

        et_osver = getActivity().findViewById(R.id.et_osver);

        bt_read_args = getActivity().findViewById(R.id.bt_read_args);
        bt_write_args = getActivity().findViewById(R.id.bt_write_args);
        bt_read_osver = getActivity().findViewById(R.id.bt_read_osver);
        bt_soft_reset = getActivity().findViewById(R.id.bt_soft_reset);
        bt_into_update_model = getActivity().findViewById(R.id.bt_into_update_model);

        tv_msg = getActivity().findViewById(R.id.tv_msg);

        et_hex_msg = getActivity().findViewById(R.id.et_hex_msg);

        et_ble_name = getActivity().findViewById(R.id.et_ble_name);
        bt_set_ble_name = getActivity().findViewById(R.id.bt_set_ble_name);

        et_compensation_[0] = getActivity().findViewById(R.id.et_compensation_1);
        et_compensation_[1] = getActivity().findViewById(R.id.et_compensation_2);
        et_compensation_[2] = getActivity().findViewById(R.id.et_compensation_3);
        et_compensation_[3] = getActivity().findViewById(R.id.et_compensation_4);
        et_compensation_[4] = getActivity().findViewById(R.id.et_compensation_5);
        et_compensation_[5] = getActivity().findViewById(R.id.et_compensation_6);
        et_compensation_[6] = getActivity().findViewById(R.id.et_compensation_7);
        et_compensation_[7] = getActivity().findViewById(R.id.et_compensation_8);
        et_compensation_[8] = getActivity().findViewById(R.id.et_compensation_9);
        et_compensation_[9] = getActivity().findViewById(R.id.et_compensation_10);

        bt_read_args.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only sends the request. The fields are filled later, when the reply reaches
                // onRcvCmd and it calls updateUI_Args.
                MyBle.getInstance().sendCmd_Read_Args();
                setTxtMsg("发送命令:读取参数...");
            }
        });

        bt_write_args.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Slot 0 holds the low temperature and slots 1..10 hold one word per channel. i
                // always points at the next slot to fill.
                int[] args_11 = new int[11];
                int i = 0;

                // A failed read returns -1 (empty), -2 (unparsable) or -3 (above max), so this >=
                // 0 test catches every failure. A negative temperature such as "-1" becomes -100
                // and is rejected the same way. The max of 65535 hundredths, or 655.35 degrees,
                // fits in the 16 bits that updateUI_Args reads back.
                args_11[i] = getValFromEdit(et_lower_temp,65535);
                if (args_11[i] >= 0){
                    i = i+1;
                    for (int j = 0; j < 10; j++) {
                        args_11[i] = getValFromEdit(et_hight_temp[j],65535);
                        if (args_11[i] < 0){
                            // The number in the message is the zero-based index j, so the first
                            // channel is reported as 0.
                            setTxtMsg("设置参数:输入参数有问题:"+j);
                            return;
                        }

                        // With minVal -127, the failure codes are -128, -129 and -130. All of them
                        // fall below -127, which is exactly what the next test checks.
                        int tmpVal = getValFromEdit3(et_compensation_[j],-127,127);

                        if (tmpVal < -127){
                            setTxtMsg("设置参数:输入参数有问题:"+j);
                            return;
                        }

                        // compensation goes into bits 16..23 of the channel value. Masking to 8
                        // bits keeps the sign out of the upper bits. For example, -5 becomes 0xFB,
                        // and with a high temperature of 2550 (0x09F6) the channel word is 0xFB09F6.
                        args_11[i] |= (tmpVal&0xFF) << 16;
                    i = i+1;
                    }

                    // The frame is sent only after all eleven values pass. Any failure returns
                    // first, so a partly filled frame never goes out.
                    MyBle.getInstance().sendCmd_Write_Args(args_11);
                    setTxtMsg("发送命令:设置参数...");
                } else {
                    setTxtMsg("设置参数:输入参数有问题:"+0);
                }
            }
        });

        bt_read_osver.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyBle.getInstance().sendCmd_test_make_rtl_data();
                setTxtMsg("发送命令:读取固件版本...");
            }
        });

        bt_soft_reset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyBle.getInstance().sendCmd_ResetSoft();
                setTxtMsg("发送命令:软件复位...");
            }
        });


        bt_into_update_model.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyBle.getInstance().sendCmd_intoUpdateModel();
                setTxtMsg("发送命令:进入升级模式...");
            }
        });

        bt_set_ble_name.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Spaces around the name are dropped before it is checked and sent.
                String tmpStr = et_ble_name.getText().toString().trim();
                if (!TextUtils.isEmpty(tmpStr)) {
                    // The Chinese-character check runs before the length check, so such a name
                    // gets that toast even when it is also too long.
                    if (Utils.isContainChinese(tmpStr)) {
                        Utils.showToast(R.string.ble_name_not_chinese);
                        return;
                    }

                    // The length is counted in UTF-16 chars. A 33-char name is rejected and a
                    // 32-char name is sent.
                    if (tmpStr.length() > 32) {
                        Utils.showToast("蓝牙名称长度不能超过32个字符");
                        return;
                    }

                    // The field is later overwritten with MyBle's acknowledged name when the reply
                    // arrives.
                    MyBle.getInstance().sendCmd_fixBleName(tmpStr);
                    setTxtMsg("发送命令:修改蓝牙名称...");
                } else {
                    Utils.showToast(R.string.data_not_null);
                }
            }
        });
    }

    private void initData() {

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // This covers exits that don't go through the toolbar back button or the menu handlers,
        // which unregister on their own paths.
        MyBle.getInstance().unRegBTStatusCallBack(SettingFragment.this);
    }

    @Override
    public void onEventBusAction(String tag, Object obj) {

    }

    @Override
    public void onBTStatus(int flg) {
        // The callback can arrive on any thread, so the subtitle change is posted to the UI
        // thread. flg is captured by the Runnable.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (toolbar != null){
                    // 0: disconnected, 1: connecting, 2: connected
                    if (flg == BT_STATUS_DIS_CONNECT){
                        toolbar.setSubtitle(getString(R.string.txt_dev_dis_conect));

                        // Only a disconnect redraws the fields, reloading them from MyBle's cached
                        // values.
                        updateUI();
                    }else if (flg == BT_STATUS_CONNECTING){
                        toolbar.setSubtitle(getString(R.string.txt_dev_conectting));
                    }else if (flg == BT_STATUS_CONNECT_OK){
                        // The subtitle shows the connected text plus the MAC address MyBle
                        // reports, such as "<connected text>:<mac>".
                        toolbar.setSubtitle(getString(R.string.txt_dev_conect)+":"+MyBle.getInstance().getDevMAC());
                    }
                }
            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Adds the activity's menu_main entries to this fragment's menu, using the activity's
        // inflater.
        getActivity().getMenuInflater().inflate(R.menu.menu_main, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        Log.e(TAG, "SettingFragment menu =" + id);

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is consumed with no action, since this screen is already the
            // settings screen.
            return true;
        } else if (id == R.id.action_rtldata){
            // Each menu path to another screen unregisters first, as the back button does, so this
            // fragment stops getting callbacks before it leaves.
            MyBle.getInstance().unRegBTStatusCallBack(SettingFragment.this);
            NavHostFragment.findNavController(SettingFragment.this).navigate(R.id.action_SettingFragment_to_RtlDataFragment);
            return true;
        }
        else if (id == R.id.action_rtlViewAA){
            MyBle.getInstance().unRegBTStatusCallBack(SettingFragment.this);
            NavHostFragment.findNavController(SettingFragment.this).navigate(R.id.action_SettingFragment_to_RtlViewAAFragment);
            return true;
        }
        else if (id == R.id.action_rtlViewBB){
            MyBle.getInstance().unRegBTStatusCallBack(SettingFragment.this);
            NavHostFragment.findNavController(SettingFragment.this).navigate(R.id.action_SettingFragment_to_RtlViewBBFragment);
            return true;
        }

        // Any other item falls through to the default handling.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRcvCmd(int cmd, Object obj) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (cmd){
                    // 225: write args ack, 226: read args ack
                    case ICmd.CMD_WRITE_Args:
                    case ICmd.CMD_READ_Args:
                        // Both replies redraw from getAckArgs_11. After a write, the fields
                        // therefore show the values MyBle holds from the reply, not necessarily
                        // what was typed.
                        String tmpStr = "";
                        updateUI_Args();
                        if (cmd == ICmd.CMD_WRITE_Args){
                            tmpStr = "设置参数";
                        }else {
                            tmpStr = "读取参数";
                        }
                        setTxtMsg("收到应答:"+tmpStr);
                        break;
                    case ICmd.CMD_READ_OsVer:
                        updateUI_OSVer();
                        setTxtMsg("收到应答:读固件版本");
                        break;
                    // Reset and update-mode replies change no fields. They are only logged and
                    // shown on the status line.
                    case ICmd.CMD_RESET_SOFT:
                        Log.e(TAG,"软件复位");
                        setTxtMsg("收到应答:软件复位");
                        break;

                    case ICmd.CMD_INTO_UPDATE_OS_MODEL:
                        Log.e(TAG,"进入升级模式");
                        setTxtMsg("收到应答:进入升级模式");
                        break;

                    case ICmd.CMD_FIX_BLE_NAME:
                        // The name field is refreshed from MyBle's acknowledged name before the
                        // status line changes.
                        updateUI_BleName();
                        Log.e(TAG,"修改蓝牙名称");
                        setTxtMsg("收到应答:修改蓝牙名称");
                        break;
                }
            }
        });
    }

    @Override
    public void onUpdateHexMsg() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The whole hex field is replaced with MyBle's current hex text each time, not
                // appended to.
                setHexMsg();
            }
        });

    }

    /**
     * Overwrites the status line, so only the latest message is visible.
     */
    private void setTxtMsg(String msg){
        tv_msg.setText(msg);
    }
    /**
     * Parses a decimal number of degrees and returns it in hundredths, for example "25" gives
     * 2500. It returns -1 for empty input, -2 for text that won't parse and -3 above maxVal, with
     * a toast for each. There is no lower bound, so a negative input also comes back negative.
     */
    private int getValFromEdit(EditText et,int maxVal){
        int retVal = -1;
        String tmpStr = et.getText().toString().trim();
        if (!TextUtils.isEmpty(tmpStr)){
            try{
                // Rounded to the nearest hundredth: "32.3" gives 3230 although 32.3*100 is just
                // below 3230 as a double, and "25.555" gives 2556.
                retVal = (int)Math.round(Double.parseDouble(tmpStr)*100);
                if (retVal > maxVal){
                    Utils.showToast("输入数值,不能超过"+maxVal);
                    retVal = -3;
                }
            }catch (Exception e){
                e.printStackTrace();
                retVal = -2;
                Utils.showToast("数值转换异常");
            }
        } else {
            Utils.showToast("输入不能为空");
        }
        Log.e(TAG,"tmpStr="+tmpStr+";retVal="+retVal);

        return retVal;

    }

    /**
     * Same failure codes as getValFromEdit, but it parses a whole number with no scaling, so "7"
     * gives 7 and "7.5" gives -2.
     */
    private int getValFromEdit2(EditText et,int maxVal){
        int retVal = -1;
        String tmpStr = et.getText().toString().trim();
        if (!TextUtils.isEmpty(tmpStr)){
            try{
                retVal = Integer.parseInt(tmpStr);
                if (retVal > maxVal){
                    Utils.showToast("输入数值,不能超过"+maxVal);
                    retVal = -3;
                }
            }catch (Exception e){
                e.printStackTrace();
                retVal = -2;
                Utils.showToast("数值转换异常");
            }
        } else {
            Utils.showToast("输入不能为空");
        }
        Log.e(TAG,"tmpStr="+tmpStr+";retVal="+retVal);

        return retVal;

    }

    /**
     * Reads a whole number that must lie in [minVal, maxVal]. It returns minVal-1 for empty input,
     * minVal-2 when the text won't parse (including decimals such as "1.5") and minVal-3 when the
     * value is out of range, so no failure reads as a value in range.
     */
    private int getValFromEdit3(EditText et,int minVal,int maxVal){
        // The starting value minVal-1 is what the method returns for empty input.
        int retVal = minVal-1;
        String tmpStr = et.getText().toString().trim();
        if (!TextUtils.isEmpty(tmpStr)){
            try{
                retVal = Integer.parseInt(tmpStr);
                if (retVal > maxVal){
                    Utils.showToast("输入数值,不能超过"+maxVal);
                    retVal = minVal-3;
                } else if (retVal < minVal){
                    Utils.showToast("输入数值,不能小于"+minVal);
                    retVal = minVal-3;
                }
            }catch (Exception e){
                e.printStackTrace();
                retVal = minVal-2;
                Utils.showToast("数值转换异常");
            }
        } else {
            Utils.showToast("输入不能为空");
        }
        Log.e(TAG,"tmpStr="+tmpStr+";retVal="+retVal);

        return retVal;

    }

    /**
     * Splits each frame word back into its fields. Slot 0 goes to the low temperature. Slots 1..10
     * give a high temperature from the low 16 bits and a compensation from bits 16..23. For
     * example, 0xFB09F6 shows high 25.5 (0x09F6 = 2550 / 100) and compensation -5. If MyBle
     * returns null, no field changes.
     */
    private void updateUI_Args(){
        int[] args = MyBle.getInstance().getAckArgs_11();
        if (args != null){
            double temp;
            for (int i = 0; i < args.length; i++) {
                // The 0xFFFF mask drops the compensation bits and reads the temperature as
                // unsigned, so the largest value shows as 655.35. Because temp is a double, 2500
                // is shown as "25.0".
                temp = args[i]&0xFFFF;

                temp /= 100;

                if (i == 0){
                    Log.e(TAG,"开始加热的低温="+temp);
                    et_lower_temp.setText(""+temp);
                } else {
                    Log.e(TAG,"第"+i+"通道,高温="+temp);
                    // The index is i-1 because slot 0 is the low temperature, not a channel.
                    et_hight_temp[i-1].setText(""+temp);

                    temp = (args[i] >> 16)&0xFF;

                    // signed compensation value
                    byte by = (byte)temp;
                    et_compensation_[i-1].setText(""+by);
                }

                // Stops after slot 10 so a longer array can't run past the ten-field arrays. A
                // shorter array just leaves the remaining fields unchanged.
                if (i >= 10){
                    break;
                }
            }
        }
    }

    private void updateUI_OSVer(){
        String tmp = MyBle.getInstance().getAckOSVer();
        Log.e(TAG,"固件OS.VER="+tmp);
        et_osver.setText(tmp);
    }

    private void updateUI_BleName(){
        et_ble_name.setText(MyBle.getInstance().getAckBleName());
    }

    /**
     * Redraws every field from MyBle's cached replies and sends no command. It runs when the view
     * is created and on disconnect.
     */
    private void updateUI(){
        updateUI_Args();
        updateUI_OSVer();
        updateUI_BleName();

        setHexMsg();
    }

    private void setHexMsg(){
        et_hex_msg.setText(MyBle.getInstance().getHexMsg());
    }
}
