package cn.mo29.bttemp2022.ui;

public interface IOnExAction {
    public static final String TAG_DEVICE_INFO="TAG_DEVICE_INFO";

    /**
     * Connection states in order: disconnected, connecting, connected. They are compared with
     * MyBle's getConnetFlg.
     */
    int BT_STATUS_DIS_CONNET = 0;
    int BT_STATUS_CONNETTING = 1;
    int BT_STATUS_CONNET_OK  = 2;

    public void onRcvCmd(int cmd,Object obj);
    public void onBTStatus(int stat);
    public void onUpdateHexMsg();
    public void onEvenBusAction(String tag,Object obj);
}
