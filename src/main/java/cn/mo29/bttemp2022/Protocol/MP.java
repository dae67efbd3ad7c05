/*
 * Builds outgoing command packets for the device and decodes the payloads that come back. Every
 * builder funnels into the private four-argument _make_pack. It frames the payload with the head
 * byte, an all-0xff address, command type 239, the command, the length, a checksum and the end
 * byte. The decoders take the payload that RecvDat hands to its callback and unpack parameters,
 * version text or live temperatures. They route sensor positions through the two index-mapping
 * methods, which return their input unchanged. A live reading packs temperature, flags and
 * compensation into one int, which is read back with the MARK_RTLDAT masks and getRtlTmpVal.
 */
package cn.mo29.bttemp2022.Protocol;

public class MP {


    /**
     * Layout of each int from get_10_rtl_tmp: bits 0-15 hold the temperature in hundredths, bits
     * 16-23 the compensation byte, bit 24 the heating flag and bit 25 the touch flag.
     */
    public final static int MARK_RTLDAT_TEMP = 0x00ffff;
    public final static int MARK_RTLDAT_HEATING = 0x01000000;
    public final static int MARK_RTLDAT_TOUCH = 0x02000000;
    public final static int MARK_RTLDAT_COMPENSATE = 0x00ff0000; //补偿值

    /**
     * The packet is dat_len plus 10 fixed bytes: head, four address bytes, type, command, length,
     * checksum and end. addr_4 needs at least four entries and dat at least dat_len entries.
     */
    private static byte[] _make_pack(byte[] addr_4, byte cmd_type, byte cmd, byte dat_len, byte[] dat) {
        byte[] send_dat = new byte[dat_len + 10];
        int send_len = 0;
        send_dat[send_len++] = ICmd.SYNC_HEAD;

        //用于填充当前终端的imei地址
        for(int i = 0; i < 4; i++) {
            send_dat[send_len++] = addr_4[i];
        }

        //指令的类型
        send_dat[send_len++] = cmd_type;

        //指令的写入
        send_dat[send_len++] = cmd;

        //数据的长度
        send_dat[send_len++] = dat_len;

        //数据的复制
        for(int i = 0 ; i < dat_len; i++) {
            send_dat[send_len++] = dat[i];
        }

        //计算校验码
        int sum = 0;
        for(int i = 0;i < send_len; i++) {
            sum += (send_dat[i] & 0xff);
        }
        send_dat[send_len++] = (byte)(sum & 0xff);

        send_dat[send_len++] = ICmd.SYNC_END;
        return send_dat;
    }
    private static byte[] _make_pack(byte cmd, byte dat_len, byte[] dat) {
        // Every packet built through this overload carries 0xff in all four address bytes.
        byte[] imei_all_ff = new byte[]{(byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff};
        return _make_pack(imei_all_ff, (byte)ICmd.CMD_TYPE, cmd, dat_len, dat);
    }

    /**
     * 构建一个用于发送的数据包.
     * 构建的过程已经实现了通用的包格式需求.
     * 总体来讲就是: do A thing,  do it with B data.
     * @param cmd: 要执行的指令
     * @param dat: 需要执行指令的数据
     * @return 构建好的缓存数组
     */
    public static byte[] _make_pack(byte cmd, byte[] dat) {
        int dat_len = 0;
        // A null payload yields length 0, so the copy loop never reads dat.
        if(dat != null)
            dat_len = dat.length;
        return _make_pack(cmd, (byte)dat_len, dat);
    }


    /**
     * 构建一个用于发送的数据包.
     * 可见其为public类型
     */
    public static byte[] make_pack(int cmd, byte[] dat) {
        return _make_pack((byte) cmd, dat);
    }

    /**
     * 用于下载各种模式值
     * @param dat_11 : 11个模式， 其值为int型
     *               @0 0: JDQ
     *               @1 temp ch1
     *               @2 temp ch2
     *               @3 temp ch3
     */
    public static byte[] make_pack_WriteArgs(int[] dat_11) {
        byte[] dat = new byte[32];
        int dat_count = 0;
        // The first value goes out as two bytes, high byte first; dat_11 needs at least 11
        // entries.
        dat[dat_count++] = (byte)(((dat_11[0] >> 8) & 0xff));
        dat[dat_count++] = (byte)(((dat_11[0]) & 0xff));

        int[] temp_dat10 = new int[10];
        // Each of the ten sensor values is placed at its board position, which currently equals
        // its UI position.
        for(int i = 0; i < 10;i++) {
            int new_i = newPcbSensorIndexToOldPcbSensorIndex(i);
            temp_dat10[new_i] = dat_11[i + 1];
        }

        for(int i = 0; i < 10;i++) {

            // Each sensor takes three bytes in the order bits 8-15, bits 0-7, bits 16-23, so
            // 0x012345 becomes 0x23, 0x45, 0x01. The payload totals 2 + 30 = 32 bytes.
            dat[dat_count++] = (byte)(((temp_dat10[i] >> 8) & 0xff));
            dat[dat_count++] = (byte)(((temp_dat10[i]) & 0xff));
            dat[dat_count++] = (byte)(((temp_dat10[i] >> 16) & 0xff));
        }
        return make_pack(ICmd.CMD_WRITE_Args, dat);
    }


    public static byte[] make_pack_ReadArgs() {
        return make_pack(ICmd.CMD_READ_Args, null);
    }

    public static byte[] make_pack_ReadOsVer() {
        return make_pack(ICmd.CMD_READ_OsVer, null);
    }

    public static byte[] make_pack_resetSoft() {
        return make_pack(ICmd.CMD_RESET_SOFT, null);
    }

    public static byte[] make_pack_inputUpdateOSModel() {
        return make_pack(ICmd.CMD_INTO_UPDATE_OS_MODEL, null);
    }


    //修改上位机的蓝牙名字
    public static byte[] make_pack_fixBleName(String ble_name) {
        // The name bytes use the platform default charset, and a null name throws
        // NullPointerException.
        byte[] dat = ble_name.getBytes();
        return make_pack(ICmd.CMD_FIX_BLE_NAME, dat);
    }


    /**
     * dat为固件的完整参数,32个字节,需要先转换为11个int值.其顺序为:
     * @0 0: JDQ
     * @1 temp ch1
     * @2 temp ch2
     * @3 temp ch3
     * @param dat 32字节的参数数据
     * @return 11个int值, 长度不符时返回null
     */
    public static int[] get_11_Args(byte[] dat) {
        if(dat == null)
            return null;
        if( dat.length != 32)
            return null;
        int[]  retVal = new int[11];
        // Decodes the layout make_pack_WriteArgs writes: two bytes for the first value, then three
        // per sensor, stored from index 1.
        retVal[0] = (dat[1] & 0xff);
        retVal[0] |= (( (dat[0] << 8) & 0xff00 ));

        int j = 0;
        for(int i = 2; i < dat.length;i+=2) {
            int new_j = pcbIndexToNewSensorIndex(j);
            new_j++;
            retVal[new_j] = (dat[i + 1] & 0xff);
            retVal[new_j] |= (( (dat[i] << 8) & 0xff00 ));
            // Because i starts at 2, this branch runs on every pass. The extra i++ plus the loop's
            // +=2 steps by 3, giving i = 2, 5, ..., 29, so the last read is byte 31.
            if( i > 0) {
                retVal[new_j] |= (((0xff) & dat[i + 2]) << 16) & 0xff0000; //高八位
                i ++;
            }
            j++;
        }
        return retVal;
    }

    /**
     * 返回当前端的os版本号,例如: OS E0.5
     */
    public static  String get_os_ver(byte[] dat) {
        if(dat != null) {
            // The bytes decode with the platform default charset, and null gives an empty string.
            return new String(dat);
        }
        return "";
    }


    public static  String get_bleName(byte[] dat) {
        if(dat != null) {
            return new String(dat);
        }
        return "";
    }

    /**
     * 提取出各个传感器的温度值.
     * @param dat : 50个字节的数据,每个传感器5个字节:
     *            温度高字节, 温度低字节, 升温标志, 补偿标志, 补偿值
     * @return 10个传感器的值, 长度不符时返回null
     */
    public static int[] get_10_rtl_tmp(byte[] dat) {
        if(dat == null)
            return null;
        if( dat.length != (5*10) )
            return null;
        int[]  retVal = new int[10];

        int j = 0;
        for(int i = 0; i < dat.length;i+=5) {
            int new_j = pcbIndexToNewSensorIndex(j);
            // The temperature is big-endian, in hundredths of a degree, and fills bits 0-15.
            retVal[new_j] = (dat[i + 1] & 0xff);
            retVal[new_j] |= (( (dat[i] << 8) & 0xff00 ));

            if( dat[i+2] != 0)  //非0既为升温
                retVal[new_j] |= MARK_RTLDAT_HEATING;

            if( dat[i+3] != 0) //非0既为补偿
                retVal[new_j] |= MARK_RTLDAT_TOUCH;

            // The compensation byte is sign-extended, but the mask keeps only its eight bits, so
            // -1 ends up as 0xff in bits 16-23.
            retVal[new_j] |= ((dat[i + 4])  << 16) & MARK_RTLDAT_COMPENSATE; //高八位
            j++;
        }
        return retVal;
    }

    /**
     * 将整数转化为double类型的温度值
     */
    public static double getRtlTmpVal(int v) {
        // Only bits 0-15 count, so flags and compensation are ignored; 1111 gives 11.11.
        int d0 = v & MARK_RTLDAT_TEMP;
        return d0/100.0;
    }

    public static String getRtlTmpString(int v) {
        return ( getRtlTmpVal(v) + "" );
    }


    /**
     * 将主板中的pcb地址转换为ui中的地址, 目前两者直接对应
     * @param oldIndex : 之前需要转换的pcb地址,
     * @return 返回之后的ui地址
     */
    public static int pcbIndexToNewSensorIndex(int oldIndex) {
        // Both decoders call this for each sensor position, and it returns the index unchanged.
        return oldIndex;
    }

    /**
     * 将ui中的地址转回pcb地址, 作为写入用, 目前两者直接对应
     */
    public static int newPcbSensorIndexToOldPcbSensorIndex(int oldIndex) {
        return oldIndex;
    }

    public static byte[] mk_test_rtl_data_src() {
        // Each row holds temperature, heating flag, touch flag and compensation, and is encoded as
        // five bytes per sensor in the upload layout.
        int[][] tmp10SensorDat = {
                {1111, 0, 0, -1},
                {2222, 0, 0, -2},
                {3333, 0, 0, -3},
                {4444, 0, 0, -4},

                {5555, 0, 0, -5},
                {6666, 0, 0, -6},
                {7777, 0, 0, -7},
                {8888, 0, 0, -8},

                {9999, 0, 0, -9},
                {1000, 0, 0, -127}
        };
        byte[] dat = new byte[50];
        int j = 0;
        for(int i = 0 ; i < 10;i++) {
            // 1111 encodes as 0x04, 0x57, and compensation -1 becomes 0xff after the mask.
            dat[j++] =(byte)((tmp10SensorDat[i][0] >> 8) & 0xff);
            dat[j++] =(byte)((tmp10SensorDat[i][0] & 0xff));
            dat[j++] =(byte)((tmp10SensorDat[i][1] & 0xff));
            dat[j++] =(byte)((tmp10SensorDat[i][2] & 0xff));
            dat[j++] =(byte)((tmp10SensorDat[i][3] & 0xff));

        }

        // Returns a fully framed upload packet that RecvDat.onRecv can parse and get_10_rtl_tmp
        // can decode.
        return _make_pack((byte)ICmd.CMD_RTL_UPLOAD, dat);
    }

}
