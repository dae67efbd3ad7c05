/*
 * Tests of the packet layer and of MyBle's reply handling. MP builds framed packets and packs and
 * unpacks arguments and real-time values; RecvDat rebuilds packets from pieces and passes command,
 * data and length to its callback; MyBle caches each reply before its listeners hear of it. The
 * last test checks that the factory hex log starts over once past its cap.
 */
package cn.mo29.bttemp2022;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cn.mo29.bttemp2022.Protocol.MP;
import cn.mo29.bttemp2022.Protocol.RecvDat;
import cn.mo29.bttemp2022.ui.IOnExAction;

@RunWith(RobolectricTestRunner.class)
public class ProtocolTest {
    /**
     * Eleven arguments with high bytes set, a negative-looking 0x81FFFF and 65535, so any byte
     * mixed up in packing changes the round trip.
     */
    private static final int[] ARGS = {2050, 0xFB0BC2, 0x7F0000, 0x81FFFF, 0, 1, 0x012345, 3000, 0xFF0001, 40, 65535};

    private static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++) b[i] = (byte) values[i];
        return b;
    }

    @Test
    public void packetsAreFramedWithChecksumWithAndWithoutData() {
        // Frame: 0x5E, four 0xFF, 0xEF, command, data length, data, checksum, 0x16; the checksum
        // is the low byte of the sum of every byte before it, here 0x62B giving 0x2B.
        assertArrayEquals(bytes(0x5E, 0xFF, 0xFF, 0xFF, 0xFF, 0xEF, 0xE2, 0x00, 0x2B, 0x16), MP.make_pack_ReadArgs());
        assertArrayEquals(bytes(0x5E, 0xFF, 0xFF, 0xFF, 0xFF, 0xEF, 0xE6, 0x02, 'A', 'B', 0xB4, 0x16),
                MP.make_pack_fixBleName("AB"));
    }

    @Test
    public void writeArgsAndGet11ArgsAreInverses() {
        byte[] pack = MP.make_pack_WriteArgs(ARGS);
        // 42 = 8 header bytes + 32 data bytes (2 + 10 × 3) + checksum + end byte.
        assertEquals(42, pack.length);
        // The data lies between the 8-byte header and the last two bytes.
        byte[] dat = Arrays.copyOfRange(pack, 8, 40);
        // The first argument takes two bytes, high first (2050 = 0x0802); each later one takes
        // three, middle, low, then high, so 0xFB0BC2 gives 0B C2 FB.
        assertArrayEquals(bytes(0x08, 0x02, 0x0B, 0xC2, 0xFB), Arrays.copyOfRange(dat, 0, 5));
        // Argument 6 starts at 2 + 5 × 3 = 17, and 0x012345 gives 23 45 01.
        assertArrayEquals(bytes(0x23, 0x45, 0x01), Arrays.copyOfRange(dat, 17, 20));
        assertArrayEquals(ARGS, MP.get_11_Args(dat));
        // 31 bytes, one short of 32, and null both give null.
        assertNull(MP.get_11_Args(Arrays.copyOf(dat, 31)));
        assertNull(MP.get_11_Args(null));
    }

    @Test
    public void rtlTemperaturesCarryFlagsAndSignedCompensation() {
        byte[] dat = new byte[50];
        System.arraycopy(bytes(0x09, 0xF6, 1, 0, 0xFB, 0x0B, 0xB8, 0, 1, 0xFF), 0, dat, 0, 10);
        int[] v = MP.get_10_rtl_tmp(dat);
        // Packed values: temperature in the low 16 bits, compensation byte in bits 16 to 23,
        // heating in bit 24 and touch in bit 25; bytes 09 F6 01 00 FB give 0x01FB09F6.
        assertEquals(0x01FB09F6, v[0]);
        assertEquals(0x02FF0BB8, v[1]);
        assertEquals(0, v[2]);
        // getRtlTmpVal uses only the low 16 bits over 100, so 2550 gives 25.5 without
        // compensation.
        assertEquals(25.5, MP.getRtlTmpVal(v[0]), 0);
        assertEquals(30.0, MP.getRtlTmpVal(v[1]), 0);
        // 49 bytes, one short of the 50 needed, gives null.
        assertNull(MP.get_10_rtl_tmp(new byte[49]));
    }

    private final List<Object[]> received = new ArrayList<>();

    private RecvDat recvDat() {
        RecvDat r = new RecvDat();
        r.setIRecvCallBack((cmd, dat, len) -> received.add(new Object[]{cmd, dat, len}));
        return r;
    }

    @Test
    public void reassemblyJoinsPiecesAndSkipsNoiseBeforeTheHead() {
        RecvDat r = recvDat();
        byte[] pack = MP.make_pack_WriteArgs(ARGS);
        // Bytes before a head, even an end byte 0x16, are thrown away; the packet then comes in
        // three pieces split inside the header and the data.
        r.onRecv(bytes(0x01, 0x16, 0x00));
        r.onRecv(Arrays.copyOfRange(pack, 0, 5));
        r.onRecv(Arrays.copyOfRange(pack, 5, 20));
        r.onRecv(Arrays.copyOfRange(pack, 20, 42));
        assertEquals(1, received.size());
        // 225 is the command byte 0xE1 of the write packet; the callback gets only the 32 data
        // bytes and their length.
        assertEquals(225, received.get(0)[0]);
        assertArrayEquals(Arrays.copyOfRange(pack, 8, 40), (byte[]) received.get(0)[1]);
        assertEquals(32, received.get(0)[2]);
    }

    @Test
    public void reassemblyRefusesBadChecksumAndEndThenTakesTheNextPacket() {
        RecvDat r = recvDat();
        byte[] badSum = MP.make_pack_fixBleName("AB");
        // In the 12-byte name packet index 10 is the checksum and 11 the end byte; in the 10-byte
        // read packet index 9 is the end byte.
        badSum[10]++;
        r.onRecv(badSum);
        byte[] badEnd = MP.make_pack_fixBleName("AB");
        badEnd[11] = 0x17;
        r.onRecv(badEnd);
        byte[] badEndNoData = MP.make_pack_ReadArgs();
        badEndNoData[9] = 0x17;
        r.onRecv(badEndNoData);
        assertTrue(received.isEmpty());

        // A good packet still gets through after three refused ones; with no data the callback
        // gets null and 0.
        r.onRecv(MP.make_pack_ReadArgs());
        assertEquals(1, received.size());
        assertEquals(226, received.get(0)[0]);
        assertNull(received.get(0)[1]);
        assertEquals(0, received.get(0)[2]);
    }

    @Test
    public void eachReplyUpdatesItsCachedValueBeforeListenersHearOfItAndUnknownCodesAreDropped() {
        MyBle ble = MyBle.getInstance();
        List<String> heard = new ArrayList<>();
        IOnExAction listener = new IOnExAction() {
            public void onRcvCmd(int cmd, Object obj) {
                // Reads MyBle's cached value from inside the callback, so the entry shows whether
                // the cache was already updated when the listener was called.
                String cached = cmd == 226 ? Arrays.toString(ble.getAckArgs_11())
                        : cmd == 227 ? ble.getAckOSVer()
                        : cmd == 230 ? ble.getAckBleName()
                        : cmd == 1 ? ble.getAckRtlData()[0] + " " + !ble.getAckRtlDataUpdateTime().isEmpty()
                        : "";
                heard.add(cmd + ":" + cached + ":" + (obj instanceof int[] ? Arrays.toString((int[]) obj) : obj));
            }
            public void onBTStatus(int stat) { }
            public void onUpdateHexMsg() { }
            public void onEventBusAction(String tag, Object obj) { }
        };
        ble.regBTStatusCallBack(listener);
        ble.onRecvOK(226, Arrays.copyOfRange(MP.make_pack_WriteArgs(ARGS), 8, 40), 32);
        ble.onRecvOK(227, "OS E0.5".getBytes(), 7);
        ble.onRecvOK(230, "HEATER".getBytes(), 6);
        byte[] rtl = new byte[50];
        // Temperature low byte 7 makes the first cached value 7, with no flags.
        rtl[1] = 7;
        ble.onRecvOK(1, rtl, 50);
        // 228 reaches listeners with null and nothing cached; 99 is not passed on at all.
        ble.onRecvOK(228, null, 0);
        ble.onRecvOK(99, null, 0);
        ble.unRegBTStatusCallBack(listener);
        // Disconnecting clears the cached replies before other tests run.
        ble.disconnect();

        String args = Arrays.toString(ARGS);
        assertEquals(Arrays.asList("226:" + args + ":" + args, "227:OS E0.5:OS E0.5", "230:HEATER:HEATER",
                "1:7 true:" + Arrays.toString(new int[]{7, 0, 0, 0, 0, 0, 0, 0, 0, 0}), "228::"), heard);
    }

    @Test
    public void factoryHexLogStartsOverPastItsCap() {
        App app = new App();
        MyBle ble = MyBle.getInstance();
        // The factory setting turns on the hex log of sent packets.
        ble.setAppUIVer(MyBle.APP_UI_VER_FACTORY);
        ble.connect(app.scan().get(0));
        app.idle();
        String line = "发:5E FF FF FF FF EF E2 00 2B 16";
        // Each send puts its line first followed by a newline; once the log is longer than 2048
        // characters, the next send leaves only its own line.
        while (ble.getHexMsg().length() <= 2048) {
            ble.sendCmd_Read_Args();
            assertTrue(ble.getHexMsg().startsWith(line + "\n"));
        }
        ble.sendCmd_Read_Args();
        assertEquals(line, ble.getHexMsg());
        // close also resets the UI version to the user setting.
        app.close();
    }
}
