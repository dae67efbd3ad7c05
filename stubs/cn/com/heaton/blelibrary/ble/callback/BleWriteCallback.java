/*
 * Stand-in for the BLE library's callback (the library is not served by any registry here):
 * told when a single write ends.
 */
package cn.com.heaton.blelibrary.ble.callback;

import android.bluetooth.BluetoothGattCharacteristic;

import cn.com.heaton.blelibrary.ble.model.BleDevice;

public abstract class BleWriteCallback<T extends BleDevice> {
    public abstract void onWriteSuccess(T device, BluetoothGattCharacteristic characteristic);

    public void onWriteFailed(T device, int failedCode) {
    }
}
