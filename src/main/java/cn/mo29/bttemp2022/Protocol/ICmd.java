package cn.mo29.bttemp2022.Protocol;

/**
 * 接收到硬件的指令的头部分布
 *
 *
 * @0 sync head (0x5e)
 *
 * @1-4 4byte IMEI
 * @5 1byte CMD_TYPE
 * @6 1byte CMD
 * @7 1byte data length
 * @8 n byte data
 * @8+n 1byte checksum
 * @8+n+1 1bty sync end (0x16)
 */


public interface ICmd {
    /**
     * Every packet starts with SYNC_HEAD and ends with SYNC_END. The receiver resynchronises by
     * scanning for the head byte.
     */
    public final static byte SYNC_HEAD = 0x5e;
    public final static byte SYNC_END  = 0x16;

    /**
     * Sent as a single byte (0xEF), so this and the command codes above 127 appear as negative
     * Java bytes.
     */
    public final static int CMD_TYPE   = 239;
    public final static int CMD_RTL_UPLOAD = 1; //实时的温度数据

    public final static int CMD_WRITE_Args = 225; //写入11字节的固件参数
    public final static int CMD_READ_Args = 226; //读回11字节的固件参数

    public final static int CMD_READ_OsVer = 227; //读回os版本,例如: OS E0.5

    public final static int  CMD_RESET_SOFT = 228; //  重启按键

    public final static int  CMD_INTO_UPDATE_OS_MODEL = 229; //进入更升级os的模式

    public final static  int CMD_FIX_BLE_NAME = 230; //修改蓝牙名称

}
