/*
 * Runs a single BLE link to a device that speaks a command protocol. connect hands the device to
 * the Ble library, and once the link is ready, notifications are enabled so incoming bytes reach a
 * RecvDat parser, which reports decoded commands back through onRecvOK. Each reply is decoded
 * through MP, cached in an ack field and pushed to every registered IOnExAction, which also hears
 * connection changes and hex-log updates. Outgoing commands are packed by MP and sent as entity
 * writes. Both disconnect and an unexpected drop clear the cached replies and the hex log.
 */
package cn.mo29.bttemp2022;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

import cn.com.heaton.blelibrary.ble.Ble;
import cn.com.heaton.blelibrary.ble.BleLog;
import cn.com.heaton.blelibrary.ble.callback.BleConnectCallback;
import cn.com.heaton.blelibrary.ble.callback.BleNotifyCallback;
import cn.com.heaton.blelibrary.ble.callback.BleWriteCallback;
import cn.com.heaton.blelibrary.ble.callback.BleWriteEntityCallback;
import cn.com.heaton.blelibrary.ble.model.BleDevice;
import cn.com.heaton.blelibrary.ble.model.EntityData;
import cn.com.heaton.blelibrary.ble.utils.ByteUtils;
import cn.mo29.bttemp2022.Protocol.ICmd;
import cn.mo29.bttemp2022.Protocol.IRecvCallBack;
import cn.mo29.bttemp2022.Protocol.MP;
import cn.mo29.bttemp2022.Protocol.RecvDat;
import cn.mo29.bttemp2022.bt.Utils;
import cn.mo29.bttemp2022.tools.MyDataTime;
import cn.mo29.bttemp2022.ui.IOnExAction;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements IRecvCallBack so the RecvDat instance created below can report each parsed frame to
 * this object.
 */
public class MyBle implements IRecvCallBack {
    private static final String TAG = "MyBle";

    /**
     * These two values select the logging mode: addHexMsg records traffic only when appUIVer is
     * not APP_UI_VER_USER.
     */
    public static final int APP_UI_VER_FACTORY=0;
    public static final int APP_UI_VER_USER=1;
    private static MyBle sInstance;

    /**
     * Defaults to the user mode, so the hex log stays empty until setAppUIVer picks another value.
     */
    private int appUIVer=APP_UI_VER_USER;
    private Ble<BleDevice> ble;

    private BleDevice bleDevice;
    /**
     * Written by onConnectionChanged and forced back to disconnected by disconnect.
     */
    private int connectFlg=IOnExAction.BT_STATUS_DIS_CONNECT;
    /**
     * Latest decoded replies. reSetAll replaces these arrays with new ones instead of zeroing
     * them, so an array a caller got earlier from a getter keeps its old values.
     */
    private int[] ackArgs_11=new int[11];
    private int[] ackRtlData =new int[10];
    private String ackRtlDataUpdateTime="";
    private String ackOSVer="";
    private String ackBleName="";

    /**
     * Text log of sent and received frames, with the newest entry first.
     */
    private String hexMsg ="";
    private int menuResId=0;


    private BleConnectCallback<BleDevice> connectCallback=new BleConnectCallback<BleDevice>() {
        @Override
        public void onConnectionChanged(BleDevice device) {
            Log.e(TAG, "onConnectionChanged: "+device.getConnectionState()+Thread.currentThread().getName() );
            // 0=未连接, 1=连接中, 2=已连接
            int flg=-1;
            // The order matters: connected is tested before connecting, and disconnected is tested
            // last.
            if(device.isConnected()){
                Log.e(TAG, "BT 已连接" );
                flg=IOnExAction.BT_STATUS_CONNECT_OK;
            }else if(device.isConnecting()){
                Log.e(TAG, "BT 连接中..." );
                flg=IOnExAction.BT_STATUS_CONNECTING;
            }else if(device.isDisconnected()){
                Log.e(TAG, "未连接" );
                flg=IOnExAction.BT_STATUS_DIS_CONNECT;
                //连接意外断开
                reSetAll();
            }
            // flg stays -1 when the device is in none of the three states; then connectFlg keeps
            // its old value and no listener is told.
            if(flg>=0){
                connectFlg=flg;
                // Listeners are called in registration order, with the same flag that was just
                // stored.
                for(int i=0;i<btStatusCallBackList.size();i++){
                    btStatusCallBackList.get(i).onBTStatus(flg);
                }
            }
        }

        @Override
        public void onConnectFailed(BleDevice device, int errorCode) {
            // Only shows a toast; connectFlg and the listeners are left unchanged.
            super.onConnectFailed(device, errorCode);
            Utils.showToast("连接异常，异常状态码:" + errorCode);
        }

        @Override
        public void onConnectCancel(BleDevice device) {
            super.onConnectCancel(device);
            Log.e(TAG, "onConnectCancel: " +device.getBleName() );
        }

        @Override
        public void onServicesDiscovered(BleDevice device, BluetoothGatt gatt) {
            super.onServicesDiscovered(device, gatt);
        }

        // Notifications are enabled only once the library reports the device ready, so frames
        // start reaching bleNotifyCallback only after this point.
        @Override
        public void onReady(BleDevice device) {
            Log.e(TAG, "onReady: "+device.getBleName() );

            //订阅 UUID_NOTIFY
            ble.enableNotify(device,true,bleNotifyCallback);
        }

    };
    /**
     * Each notification is logged as hex and then passed to recvDat, which reports decoded
     * commands to onRecvOK on this object.
     */
    private BleNotifyCallback<BleDevice> bleNotifyCallback=new BleNotifyCallback<BleDevice>() {
        @Override
        public void onChanged(BleDevice device, BluetoothGattCharacteristic characteristic) {
            String tmpStr="接收:"+ByteUtils.toHexString(characteristic.getValue());
            BleLog.e(TAG,tmpStr);
            addHexMsg(tmpStr);
            recvDat.onRecv(characteristic.getValue());
        }

        @Override
        public void onNotifySuccess(BleDevice device) {
            BleLog.e(TAG, "onNotifySuccess: "+device.getBleName() );
        }
    };
    private BleWriteCallback<BleDevice> bleDeviceBleWriteCallback=new BleWriteCallback<BleDevice>() {
        @Override
        public void onWriteSuccess(BleDevice device, BluetoothGattCharacteristic characteristic) {
            BleLog.i(TAG,"onWriteSuccess: " );
        }

        @Override
        public void onWriteFailed(BleDevice device, int failedCode) {
            BleLog.e(TAG, "onWiteFailed:" + failedCode);
        }
    };

    /**
     * Entity-write results: failure and cancel are also written to the hex log, while progress
     * goes only to logcat.
     */
    private BleWriteEntityCallback<BleDevice> bleWriteEntityCallback=new BleWriteEntityCallback<BleDevice>() {
        @Override
        public void onWriteSuccess() {
            BleLog.i("writeEntity", "onWriteSuccess");
        }

        @Override
        public void onWriteFailed() {
            BleLog.e("writeEntity", "onWriteFailed");
            addHexMsg("发送失败");
        }

        @Override
        public void onWriteProgress(double progress) {
            Log.w("writeEntity", "当前发送进度:" + progress);
        }

        @Override
        public void onWriteCancel() {
            BleLog.e("writeEntity", "onWriteCancel");
            addHexMsg("发送被取消");
        }
    };


    /**
     * The constructor points this parser's callback at this object.
     */
    private RecvDat recvDat =new RecvDat();

    private List<IOnExAction> btStatusCallBackList;

    private MyBle() {
        recvDat.setIRecvCallBack(this);
        btStatusCallBackList= new ArrayList<>();
    }

    /**
     * Creates the single instance on the first call and returns the same object afterwards, so
     * every caller shares the same connection state and listener list.
     */
    public static MyBle getInstance(){
        if(sInstance == null) {
            synchronized (MyBle.class) {
                if(sInstance == null) {
                    sInstance = new MyBle();
                }
            }
        }
        return sInstance;
    }

    /**
     * Matches listeners by reference, so adding the same object twice keeps only one entry.
     */
    public void regBTStatusCallBack(IOnExAction iOnExAction) {
        for(int i=0;i<btStatusCallBackList.size();i++){
            if(btStatusCallBackList.get(i)==iOnExAction) return;
        }
        btStatusCallBackList.add(iOnExAction);
        Log.e(TAG, "注册设备状态回调>> " + iOnExAction.hashCode());
    }
    /**
     * Removes the first entry identical to the argument; an object that was never registered is
     * ignored.
     */
    public void unRegBTStatusCallBack(IOnExAction iOnExAction) {
        for(int i=0;i<btStatusCallBackList.size();i++){
            if(btStatusCallBackList.get(i)==iOnExAction) {
                Log.e(TAG, "Del注销设备状态回调<< " + iOnExAction.hashCode());
                btStatusCallBackList.remove(i);
                return;
            }
        }
    }



    /**
     * 连接
     * @param bleDevice
     * @return 是否检查到对象
     */
    public boolean connect(BleDevice bleDevice) {
        // Tears down any previous link first, which cancels callbacks and clears cached replies. A
        // null device therefore returns false only after that teardown, with bleDevice left null.
        disconnect();

        ble=Ble.getInstance();
        this.bleDevice=bleDevice;

        if(this.bleDevice ==null) {
            Log.e(TAG, "bleDevice==null");return false;
        }

        // Clears the parser's receive state so the new link starts fresh.
        recvDat.resetRecvFlg();
        ble.connect(this.bleDevice,connectCallback);
        return true;
    }

    /**
     * Returns an empty string when no device has been set; getDevMAC does the same.
     */
    public String getDevName(){
        String tmpStr="";
        if(bleDevice !=null){
            tmpStr= bleDevice.getBleName();
        }
        return tmpStr;
    }

    public String getDevMAC(){
        String tmpStr="";
        if(bleDevice !=null){
            tmpStr= bleDevice.getBleAddress();
        }
        return tmpStr;
    }


    /**
     * Stores the disconnected flag directly; no onBTStatus call is made from here.
     */
    public void disconnect() {
        Log.e(TAG, "断开连接 disconnect()" );
        connectFlg=IOnExAction.BT_STATUS_DIS_CONNECT;

        if(ble!=null){
            if(bleDevice !=null){
                // A link in progress is cancelled and an open link is closed; any other state
                // skips both calls.
                if(bleDevice.isConnecting()){
                    ble.cancelConnecting(bleDevice);
                }else if(bleDevice.isConnected()){
                    ble.disconnect(bleDevice);
                }
            }
            // All four callbacks are cancelled, so none of them fires for this object after a
            // disconnect.
            ble.cancelCallback(connectCallback);
            ble.cancelCallback(bleNotifyCallback);
            ble.cancelCallback(bleDeviceBleWriteCallback);
            ble.cancelCallback(bleWriteEntityCallback);
        }

        reSetAll();
    }
    private void reSetAll() {
        recvDat.resetRecvFlg();
        ackArgs_11 =new int[11];
        ackRtlData =new int[10];
        ackRtlDataUpdateTime="";
        ackOSVer="";
        ackBleName="";

        clearHexMsg();
    }


    public int getConnectFlg() {
        return connectFlg;
    }



    /**
     * Writes to bleDevice only when the library lists at least one connected device, and returns
     * the library's write result. Calling this before connect has ever run leaves ble unassigned.
     */
    public boolean sendData(byte[] data){
        List<BleDevice> list=ble.getConnectedDevices();
        if(list!=null && list.size()>0){
            return ble.write(bleDevice, data, bleDeviceBleWriteCallback);
        }
        return false;
    }

    /**
     * Targets the address of the first connected device the library lists, not the bleDevice
     * field. Returns true once the write is handed over; the real outcome arrives later through
     * bleWriteEntityCallback, after the "发:" log entry has already been added.
     */
    public boolean sendBigData_EntityData(byte[] data){
        List<BleDevice> list=ble.getConnectedDevices();
        if(list!=null && list.size()>0){
            EntityData entityData = new EntityData(list.get(0).getBleAddress(), data, 50, 1L);
            ble.writeEntity(entityData, bleWriteEntityCallback);
            String tmpStr="发:"+ByteUtils.toHexString(data);
            BleLog.e(TAG,tmpStr);
            addHexMsg(tmpStr);
            return true;
        }
        return false;
    }

    public void cancelWriteEntity(){
        ble.cancelWriteEntity();
    }


    /**
     * Each sendCmd method builds its packet with MP and sends it through sendBigData_EntityData,
     * so false means only that no device was connected.
     */
    public boolean sendCmd_Write_Args(int[] dat_11) {
        byte[] dat= MP.make_pack_WriteArgs(dat_11);
        return sendBigData_EntityData(dat);
    }

    public boolean sendCmd_Read_Args(){
        byte[] dat= MP.make_pack_ReadArgs();
        return sendBigData_EntityData(dat);
    }
    public boolean sendCmd_Read_OSver() {
        byte[] dat=MP.make_pack_ReadOsVer();
        return sendBigData_EntityData(dat);
    }

    /**
     * 发送复位命令
     */
    public boolean sendCmd_ResetSoft() {
        byte[] dat=MP.make_pack_resetSoft();
        return sendBigData_EntityData(dat);
    }
    public boolean sendCmd_intoUpdateModel() {
        byte[] dat=MP.make_pack_inputUpdateOSModel();
        return sendBigData_EntityData(dat);
    }

    public boolean sendCmd_fixBleName(String ble_name){
        byte[] dat=MP.make_pack_fixBleName(ble_name);
        return sendBigData_EntityData(dat);
    }

    /**
     * Write-args and read-args replies share one decoder, and both refresh ackArgs_11. Realtime
     * uploads also record the time they were received. Any command not listed here is dropped
     * without notifying listeners.
     */
    @Override
    public void onRecvOK(int cmd, byte[] dat, int dat_len) {
        Log.e(TAG, "收到数据:cmd="+cmd+";dat_len="+dat_len );
        switch (cmd) {
            case ICmd.CMD_RTL_UPLOAD:
                ackRtlData =MP.get_10_rtl_tmp(dat);
                ackRtlDataUpdateTime=MyDataTime.getNowTime_String();
                pushRecvCmdToCallBack(cmd, ackRtlData);
                break;

            case ICmd.CMD_WRITE_Args:
            case ICmd.CMD_READ_Args:
                ackArgs_11 =MP.get_11_Args(dat);
                pushRecvCmdToCallBack(cmd, ackArgs_11);
                break;
            case ICmd.CMD_READ_OsVer:
                ackOSVer=MP.get_os_ver(dat);
                Log.e(TAG, "固件OS.VER=" + ackOSVer);
                pushRecvCmdToCallBack(cmd, ackOSVer);
                break;
            case ICmd.CMD_RESET_SOFT:
                Log.e(TAG, "软件复位");
                pushRecvCmdToCallBack(cmd, "");
                break;
            case ICmd.CMD_INTO_UPDATE_OS_MODEL:
                Log.e(TAG, "进入升级模式");
                pushRecvCmdToCallBack(cmd, "");
                break;

            case ICmd.CMD_FIX_BLE_NAME:
                ackBleName =MP.get_bleName(dat);
                Log.e(TAG, "蓝牙名=" + ackBleName);
                pushRecvCmdToCallBack(cmd, ackBleName);
                break;

            default:
                break;
        }
    }


    /**
     * The type of obj depends on cmd: int[] for realtime data and args, and a String for every
     * other command.
     */
    private void pushRecvCmdToCallBack(int cmd,Object obj) {
        for(int i=0;i<btStatusCallBackList.size();i++){
            btStatusCallBackList.get(i).onRcvCmd(cmd,obj);
        }
    }
    private void pushUpdateHexMsgToCallBack() {
        for(int i=0;i<btStatusCallBackList.size();i++){
            btStatusCallBackList.get(i).onUpdateHexMsg();
        }
    }

    /**
     * Returns the cached array itself, so a caller that changes it also changes what later callers
     * see.
     */
    public int[] getAckArgs_11() {
        return ackArgs_11;
    }

    public int[] getAckRtlData() {
        return ackRtlData;
    }

    public String getAckOSVer() {
        return ackOSVer;
    }

    public String getAckRtlDataUpdateTime() {
        return ackRtlDataUpdateTime;
    }

    /**
     * Stored only for the UI; nothing in this class reads it.
     */
    public int getMenuResId() {
        return menuResId;
    }

    public void setMenuResId(int menuResId) {
        this.menuResId = menuResId;
    }

    /**
     * Once the log is longer than 2048 characters, the next message replaces it entirely; for
     * example, a 2100-character log becomes just the new line. Below that limit, the message is
     * prepended followed by a newline. Listeners are told after each change.
     */
    private void addHexMsg(String msg){
        if(appUIVer ==APP_UI_VER_USER) return;//用户版本不记录

        if(hexMsg.length()>2048) hexMsg =msg;
        else hexMsg =msg+"\n"+ hexMsg;
        pushUpdateHexMsgToCallBack();
    }

    public String getHexMsg() {
        return hexMsg;
    }
    /**
     * Notifies listeners even in user mode, where addHexMsg itself does nothing.
     */
    public void clearHexMsg(){
        hexMsg ="";
        pushUpdateHexMsgToCallBack();
    }

    public String getAckBleName() {
        return ackBleName;
    }
    public void setAckBleName(String ackBleName) {
        this.ackBleName = ackBleName;
    }

    public int getAppUIVer() {
        return appUIVer;
    }

    public void setAppUIVer(int appUIVer) {
        this.appUIVer = appUIVer;
    }

    /**
     * Sends the packet built by MP.mk_test_rtl_data_src through the same entity-write path as the
     * other commands.
     */
    public boolean sendCmd_test_make_rtl_data() {
        byte[] dat=MP.mk_test_rtl_data_src();
        return sendBigData_EntityData(dat);
    }
}
