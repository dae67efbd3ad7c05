/*
 * Hands the command code and payload of each verified packet to the listener.
 */
package cn.mo29.bttemp2022.Protocol;

public interface IRecvCallBack {
    void onRecvOK(int cmd, byte[] dat, int dat_len);
}
