/*
 * Stand-in for the BLE library's device (the library is not served by any registry here): a name,
 * an address and the connection state that Ble keeps.
 */
package cn.com.heaton.blelibrary.ble.model;

public class BleDevice {
    public static final int DISCONNECTED = 0;
    public static final int CONNECTING = 1;
    public static final int CONNECTED = 2;

    private final String bleAddress;
    private final String bleName;
    private int connectionState = DISCONNECTED;

    public BleDevice(String bleAddress, String bleName) {
        this.bleAddress = bleAddress;
        this.bleName = bleName;
    }

    public String getBleAddress() {
        return bleAddress;
    }

    public String getBleName() {
        return bleName;
    }

    public int getConnectionState() {
        return connectionState;
    }

    public void setConnectionState(int connectionState) {
        this.connectionState = connectionState;
    }

    public boolean isConnected() {
        return connectionState == CONNECTED;
    }

    public boolean isConnecting() {
        return connectionState == CONNECTING;
    }

    public boolean isDisconnected() {
        return connectionState == DISCONNECTED;
    }
}
