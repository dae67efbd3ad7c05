/*
 * Reassembles framed packets from a byte stream that may arrive split across several onRecv calls.
 * It passes each verified packet's command and payload to the registered IRecvCallBack. The
 * buffer, its fill count and the head-seen flag persist between calls, so a partial packet carries
 * over to the next chunk. Bytes before a head byte are dropped, and the state resets once a packet
 * is accepted or rejected. The address and command-type bytes are buffered but never checked.
 */
package cn.mo29.bttemp2022.Protocol;

import android.util.Log;

/**
 * 自已的协议,分为: <sync head> <addr> <cmd type> <cmd> <len> <dat> <check sum> <sync end>
 *                  1byte     4bytes   1byte     1byte  1byte  ?bytes      1byte       1byte
 *
 *  length 占1byte, 说明数据的最大长度为255
 *
 */

public class RecvDat {
    private static final String TAG = "RecvDat";
    /**
     * Larger than the biggest possible packet, which is 255 data bytes plus 10 framing bytes.
     */
    private static final int RECV_BUFF_SIZE = 300; //包尺寸
    private boolean rcvSyncHeadOK = false;
    private final byte[] recvBuf = new byte[RECV_BUFF_SIZE];
    private int recvBuf_count = 0;
    private static final int INDEX_RECV_CMD = 6;

    private static final int INDEX_RECV_LENGTH = 7;
    private static final int INDEX_RECV_DAT_START = 8 ;

    public void setIRecvCallBack(IRecvCallBack iRecvCallBack) {
        this.iRecvCallBack = iRecvCallBack;
    }

    /**
     * Discards any partly received packet, so the next head byte starts a new one.
     */
    public void resetRecvFlg() {
        recvBuf_count = 0;
        rcvSyncHeadOK = false;
    }

    private IRecvCallBack iRecvCallBack;

    /**
     * Sums the first len bytes, head through payload, and compares the low eight bits with the
     * received checksum, the same rule MP._make_pack uses.
     */
    private boolean checkSum(byte[] buf, int len, int ch_sum) {
        int tmp_sum = 0;
        for (int i = 0; i < len; i++)
            tmp_sum += (buf[i] & 0xff);

        tmp_sum &= 0xff;
        if (tmp_sum == (ch_sum & 0xff))
            return true;
        return false;
    }

    /**
     * The callback runs synchronously on the thread that calls this method.
     */
    public void onRecv(byte[] b) {
        for (int i = 0; i < b.length; i++) {
            if (!rcvSyncHeadOK) {
                if (b[i] == ICmd.SYNC_HEAD) {
                    rcvSyncHeadOK = true;
                    recvBuf_count = 0;
                    recvBuf[recvBuf_count++] = b[i];
                    continue;
                }
                recvBuf_count = 0;
                continue;
            } else {
                //判断尾校验
                recvBuf[recvBuf_count++] = b[i];
                // A zero-length packet is complete at 10 bytes, so the length byte at index 7 is
                // only read from then on.
                if (recvBuf_count >= 10) { //最少要接收完10字节的包长,即长度为0时的包
                    if(recvBuf_count >= RECV_BUFF_SIZE) {
                        Log.e(TAG, "接收数据太多了,复位");
                        resetRecvFlg();
                        return;
                    }
                    int dat_len = (recvBuf[INDEX_RECV_LENGTH] & 0xff);
                    // With no payload, the 10th byte must be the end byte, with the checksum just
                    // before it; the callback then gets null and length 0.
                    if (dat_len == 0) {
                        //无数据情况的判定
                        if (b[i] == ICmd.SYNC_END) {
                            //检查校验码
                            if (checkSum(recvBuf, recvBuf_count - 2, (recvBuf[recvBuf_count - 2] & 0xff))) {
                                do_with((recvBuf[INDEX_RECV_CMD] & 0xff), null, 0);
                            } else
                                Log.e(TAG, "校验和错误1-1");
                        }
                        else { //不是结束符
                            Log.e(TAG, "校验和错误3");
                        }
                        resetRecvFlg();
                        return;
                    }
                    else { //判定有数据的包情况
                        // This holds once the count reaches dat_len + 10, the full packet size.
                        // For dat_len 50 that is byte 60, which must be the end byte.
                        if (dat_len <= (recvBuf_count - INDEX_RECV_DAT_START - 2)) {
                            if (b[i] == ICmd.SYNC_END) {
                                //检查校验码
                                if (checkSum(recvBuf, recvBuf_count - 2, (recvBuf[recvBuf_count - 2] & 0xff))) {
                                    // The payload is copied out so the callback keeps it after the
                                    // buffer is reused.
                                    byte[] tmpBuf = new byte[dat_len];
                                    System.arraycopy(recvBuf, INDEX_RECV_DAT_START, tmpBuf, 0,
                                            dat_len);
                                    do_with((recvBuf[INDEX_RECV_CMD] & 0xff), tmpBuf, dat_len);
                                } else
                                    Log.e(TAG, "校验和错误2-2");
                            }
                            else { //不是结束符
                                Log.e(TAG, "校验和错误4,I=" + i + ";val=" + (b[i] & 0xff) );
                            }
                            // Processing of this chunk stops here whether the packet passed or
                            // failed, and any bytes after it in b are not scanned.
                            resetRecvFlg();
                            return;
                        }
                    }
                }
            }
        }
    }

    private void do_with(int cmd, byte[] dat, int dat_len) {
        if (iRecvCallBack != null) {
            iRecvCallBack.onRecvOK(cmd, dat, dat_len);
        }
    }


}
