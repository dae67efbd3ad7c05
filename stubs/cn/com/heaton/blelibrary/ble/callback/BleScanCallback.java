/*
 * Stand-in for the BLE library's callback (the library is not served by any registry here):
 * told when a scan finds a device.
 */
package cn.com.heaton.blelibrary.ble.callback;

import cn.com.heaton.blelibrary.ble.model.BleDevice;

public abstract class BleScanCallback<T extends BleDevice> {
    public abstract void onLeScan(T device);
}
