/*
 * Stand-in for the BLE library's byte helpers (the library is not served by any registry here).
 */
package cn.com.heaton.blelibrary.ble.utils;

public class ByteUtils {
    /** Two upper-case hex digits per byte, separated by spaces: {0x5E, 0x0A} gives "5E 0A". */
    public static String toHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            if (sb.length() > 0) sb.append(' ');
            sb.append(String.format("%02X", b & 0xff));
        }
        return sb.toString();
    }
}
