/*
 * Stand-in for the BLE library's callback (the library is not served by any registry here):
 * told when a device's connection state changes, and when its link is ready.
 */
package cn.com.heaton.blelibrary.ble.callback;

import android.bluetooth.BluetoothGatt;

import cn.com.heaton.blelibrary.ble.model.BleDevice;

public abstract class BleConnectCallback<T extends BleDevice> {
    public abstract void onConnectionChanged(T device);

    public void onConnectFailed(T device, int errorCode) {
    }

    public void onConnectCancel(T device) {
    }

    public void onServicesDiscovered(T device, BluetoothGatt gatt) {
    }

    public void onReady(T device) {
    }
}
