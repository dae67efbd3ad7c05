/*
 * Stand-in for the BLE library's callback (the library is not served by any registry here):
 * told when a device sends a notification.
 */
package cn.com.heaton.blelibrary.ble.callback;

import android.bluetooth.BluetoothGattCharacteristic;

import cn.com.heaton.blelibrary.ble.model.BleDevice;

public abstract class BleNotifyCallback<T extends BleDevice> {
    public abstract void onChanged(T device, BluetoothGattCharacteristic characteristic);

    public void onNotifySuccess(T device) {
    }
}
