/*
 * Stand-in for the BLE library's large-write request (the library is not served by any registry
 * here): the bytes for one device, sent in pieces of packLen bytes, delay milliseconds apart.
 */
package cn.com.heaton.blelibrary.ble.model;

public class EntityData {
    private final String address;
    private final byte[] data;
    private final int packLen;
    private final long delay;

    public EntityData(String address, byte[] data, int packLen, long delay) {
        this.address = address;
        this.data = data;
        this.packLen = packLen;
        this.delay = delay;
    }

    public String getAddress() {
        return address;
    }

    public byte[] getData() {
        return data;
    }

    public int getPackLen() {
        return packLen;
    }

    public long getDelay() {
        return delay;
    }
}
