/*
 * Stand-in for the BLE library's callback (the library is not served by any registry here):
 * told when a large write, sent in pieces, moves on.
 */
package cn.com.heaton.blelibrary.ble.callback;

import cn.com.heaton.blelibrary.ble.model.BleDevice;

public abstract class BleWriteEntityCallback<T extends BleDevice> {
    public abstract void onWriteSuccess();

    public abstract void onWriteFailed();

    public void onWriteProgress(double progress) {
    }

    public void onWriteCancel() {
    }
}
