package cn.mo29.bttemp2022.ui;

public interface IOnExAction {
    public static final String TAG_DEVICE_INFO="TAG_DEVICE_INFO";

    /**
     * Connection states in order: disconnected, connecting, connected. They are compared with
     * MyBle's getConnectFlg.
     */
    int BT_STATUS_DIS_CONNECT = 0;
    int BT_STATUS_CONNECTING  = 1;
    int BT_STATUS_CONNECT_OK  = 2;

    public void onRcvCmd(int cmd,Object obj);
    public void onBTStatus(int stat);
    public void onUpdateHexMsg();
    public void onEventBusAction(String tag,Object obj);
}
