/*
 * Stand-in for the BLE library's entry point (the library is not served by any registry here),
 * with the members that the app calls. It keeps each device's connection state and tells the
 * callbacks of every change, on the main thread.
 *
 * It also stands in for the controller, a device that can't be had here: two loopback controllers
 * are on the air, and a connected one sends back, as notifications, every piece written to it.
 */
package cn.com.heaton.blelibrary.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import cn.com.heaton.blelibrary.ble.callback.BleConnectCallback;
import cn.com.heaton.blelibrary.ble.callback.BleNotifyCallback;
import cn.com.heaton.blelibrary.ble.callback.BleScanCallback;
import cn.com.heaton.blelibrary.ble.callback.BleWriteCallback;
import cn.com.heaton.blelibrary.ble.callback.BleWriteEntityCallback;
import cn.com.heaton.blelibrary.ble.model.BleDevice;
import cn.com.heaton.blelibrary.ble.model.EntityData;

public class Ble<T extends BleDevice> {
    /** How long a link takes to come up, in milliseconds. */
    public static final long CONNECT_TIME = 100;
    public static final int WRITE_FAILED_NOT_CONNECTED = -1;
    private static final UUID UUID_NOTIFY = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    private static Ble<?> sInstance;

    private final List<T> onAir = new ArrayList<>();
    private final Map<T, BleConnectCallback<T>> connectCallbacks = new HashMap<>();
    private final Map<T, BleNotifyCallback<T>> notifyCallbacks = new HashMap<>();
    private final List<EntityWrite> entityWrites = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());

    /** One writeEntity in progress. */
    private class EntityWrite {
        final T device;
        final EntityData entityData;
        BleWriteEntityCallback<T> callback;
        boolean cancelled;
        int sent;

        EntityWrite(T device, EntityData entityData, BleWriteEntityCallback<T> callback) {
            this.device = device;
            this.entityData = entityData;
            this.callback = callback;
        }
    }

    @SuppressWarnings("unchecked")
    private Ble() {
        onAir.add((T) new BleDevice("C0:29:20:22:00:01", "BTTEMP-01"));
        onAir.add((T) new BleDevice("C0:29:20:22:00:02", "BTTEMP-02"));
    }

    @SuppressWarnings("unchecked")
    public static synchronized <T extends BleDevice> Ble<T> getInstance() {
        if (sInstance == null) {
            sInstance = new Ble<>();
        }
        return (Ble<T>) sInstance;
    }

    /** Tells the callback of each controller on the air. */
    public void startScan(BleScanCallback<T> callback) {
        for (T device : onAir) {
            handler.post(() -> callback.onLeScan(device));
        }
    }

    /** Connecting now; connected, then ready, once the link is up (CONNECT_TIME later). */
    public void connect(T device, BleConnectCallback<T> callback) {
        connectCallbacks.put(device, callback);
        setState(device, BleDevice.CONNECTING);
        handler.postDelayed(() -> {
            if (!device.isConnecting()) return;
            setState(device, BleDevice.CONNECTED);
            BleConnectCallback<T> cb = connectCallbacks.get(device);
            if (cb != null) cb.onReady(device);
        }, CONNECT_TIME);
    }

    public void cancelConnecting(T device) {
        setState(device, BleDevice.DISCONNECTED);
        BleConnectCallback<T> cb = connectCallbacks.get(device);
        if (cb != null) cb.onConnectCancel(device);
    }

    public void disconnect(T device) {
        notifyCallbacks.remove(device);
        setState(device, BleDevice.DISCONNECTED);
    }

    private void setState(T device, int state) {
        device.setConnectionState(state);
        BleConnectCallback<T> cb = connectCallbacks.get(device);
        if (cb != null) cb.onConnectionChanged(device);
    }

    public void enableNotify(T device, boolean enable, BleNotifyCallback<T> callback) {
        if (enable) {
            notifyCallbacks.put(device, callback);
            callback.onNotifySuccess(device);
        } else {
            notifyCallbacks.remove(device);
        }
    }

    /** The callback hears nothing more, from any device or write. */
    public void cancelCallback(Object callback) {
        connectCallbacks.values().removeIf(cb -> cb == callback);
        notifyCallbacks.values().removeIf(cb -> cb == callback);
        for (EntityWrite w : entityWrites) {
            if (w.callback == callback) w.callback = null;
        }
    }

    public List<T> getConnectedDevices() {
        List<T> list = new ArrayList<>();
        for (T device : onAir) {
            if (device.isConnected()) list.add(device);
        }
        return list;
    }

    public boolean write(T device, byte[] data, BleWriteCallback<T> callback) {
        if (!device.isConnected()) {
            callback.onWriteFailed(device, WRITE_FAILED_NOT_CONNECTED);
            return false;
        }
        deliver(device, data);
        callback.onWriteSuccess(device, characteristic(data));
        return true;
    }

    /** Sends the data to the device at its address in pieces of its pack length. */
    public void writeEntity(EntityData entityData, BleWriteEntityCallback<T> callback) {
        T device = null;
        for (T d : onAir) {
            if (d.getBleAddress().equals(entityData.getAddress())) device = d;
        }
        EntityWrite w = new EntityWrite(device, entityData, callback);
        entityWrites.add(w);
        handler.post(() -> writeNextPiece(w));
    }

    /** Every write in progress stops, and its callback hears onWriteCancel. */
    public void cancelWriteEntity() {
        for (EntityWrite w : entityWrites) {
            w.cancelled = true;
        }
    }

    private void writeNextPiece(EntityWrite w) {
        byte[] data = w.entityData.getData();
        if (w.callback == null || w.cancelled || w.device == null || !w.device.isConnected()) {
            entityWrites.remove(w);
            if (w.callback != null) {
                if (w.cancelled) w.callback.onWriteCancel();
                else w.callback.onWriteFailed();
            }
            return;
        }
        int end = Math.min(w.sent + w.entityData.getPackLen(), data.length);
        deliver(w.device, Arrays.copyOfRange(data, w.sent, end));
        w.sent = end;
        w.callback.onWriteProgress((double) end / data.length);
        if (end < data.length) {
            handler.postDelayed(() -> writeNextPiece(w), w.entityData.getDelay());
        } else {
            entityWrites.remove(w);
            w.callback.onWriteSuccess();
        }
    }

    /** The loopback controller: the piece comes back as a notification, as it was written. */
    private void deliver(T device, byte[] piece) {
        byte[] value = piece.clone();
        handler.post(() -> {
            BleNotifyCallback<T> cb = notifyCallbacks.get(device);
            if (cb != null && device.isConnected()) cb.onChanged(device, characteristic(value));
        });
    }

    private static BluetoothGattCharacteristic characteristic(byte[] value) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(UUID_NOTIFY,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        characteristic.setValue(value);
        return characteristic;
    }
}
