/*
 * End-to-end tests that drive the app through App: start MainActivity, choose a scanned
 * controller, then push real-time upload packets through MyBle and check the data table, the two
 * tile screens, the info panel and the toolbar subtitle. Packets are built by rtlPacket and
 * written with MyBle.sendData; after app.idle the same packet is expected back as a received
 * upload, which is what the screens then show. tearDown closes the activity and resets MyBle after
 * every test so no link or listener carries over.
 */
package cn.mo29.bttemp2022;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import cn.com.heaton.blelibrary.ble.model.BleDevice;
import cn.mo29.bttemp2022.Protocol.MP;
import cn.mo29.bttemp2022.ui.IOnExAction;
import cn.mo29.bttemp2022.ui.MySensorView;

@RunWith(RobolectricTestRunner.class)
public class BluetoothTest {
    private final App app = new App();

    @After
    public void tearDown() {
        app.close();
    }

    /** A CMD_RTL_UPLOAD packet: per sensor {temperature in 1/100, heating, touch, compensation}. */
    static byte[] rtlPacket(int[][] sensors) {
        // Room for ten sensors of five bytes each; sensors not passed in stay all zero.
        byte[] dat = new byte[50];
        for (int i = 0; i < sensors.length; i++) {
            // Temperature goes high byte first, e.g. 2550 = 0x09F6 gives 0x09 then 0x09F6's low
            // byte 0xF6; the three one-byte fields are truncated, so a compensation of -5 is
            // stored as 0xFB.
            dat[i * 5] = (byte) (sensors[i][0] >> 8);
            dat[i * 5 + 1] = (byte) sensors[i][0];
            dat[i * 5 + 2] = (byte) sensors[i][1];
            dat[i * 5 + 3] = (byte) sensors[i][2];
            dat[i * 5 + 4] = (byte) sensors[i][3];
        }
        // Command 1 is the real-time upload; make_pack adds the frame around the 50 data bytes.
        return MP.make_pack(1, dat);
    }

    /**
     * {2550, 1, 0, -5} is 25.50 degrees, heating on, touch off, compensation -5; in the user
     * version the screens show 25.50 - 5 = 20.5.
     */
    static final int[][] SENSORS = {{2550, 1, 0, -5}, {3000, 0, 1, 2}, {2222, 1, 1, 0}, {1800, 1, 0, 3}};

    private String text(int id) {
        return ((TextView) app.view(id)).getText().toString();
    }

    private void sendFromController(int[][] sensors) {
        assertTrue(MyBle.getInstance().sendData(rtlPacket(sensors)));
        app.idle();
    }

    @Test
    public void scanListsBothControllersAndChoosingOneConnects() {
        app.start();
        app.mainMenu().performItemClick(null, 0, 0);
        app.idle();
        ListView devices = app.view(R.id.lv_devices);
        // Two controllers are expected from the scan, each row reading name, newline, address.
        assertEquals(2, devices.getAdapter().getCount());
        assertEquals("BTTEMP-01\nC0:29:20:22:00:01", devices.getAdapter().getItem(0));
        assertEquals("BTTEMP-02\nC0:29:20:22:00:02", devices.getAdapter().getItem(1));

        // The connecting subtitle is set by the click itself; the move to the data screen and the
        // connected subtitle with the second address only appear after idle.
        devices.performItemClick(null, 1, 1);
        assertEquals("连接中…", app.subtitle());
        app.idle();
        assertEquals(R.id.RtlDataFragment, app.destination());
        assertEquals("已连接:C0:29:20:22:00:02", app.subtitle());
        assertEquals(IOnExAction.BT_STATUS_CONNECT_OK, MyBle.getInstance().getConnectFlg());
    }

    @Test
    public void dataTableShowsUploadWithCompensationAddedInUserVersion() {
        app.start();
        app.connect(0);
        sendFromController(SENSORS);
        // Temperatures include compensation: sensor 1 is 25.50 - 5 = 20.5, sensor 2 is 30.00 + 2 =
        // 32.0, and sensor 5, left out of the packet, reads 0.0.
        assertEquals("20.5", text(R.id.et_rtl_temp1));
        assertEquals("32.0", text(R.id.et_rtl_temp2));
        assertEquals("0.0", text(R.id.et_rtl_temp5));
        // Sensor 1 has heating 1 and touch 0, sensor 2 the reverse, and the activated states
        // follow them.
        assertTrue(app.view(R.id.iv_reliao_1).isActivated());
        assertFalse(app.view(R.id.iv_touch_1).isActivated());
        assertFalse(app.view(R.id.iv_reliao_2).isActivated());
        assertTrue(app.view(R.id.iv_touch_2).isActivated());
        // The compensation field and the second hex message are hidden in the user version.
        assertEquals(View.GONE, app.view(R.id.et_rtl_compensation1).getVisibility());
        assertEquals(View.GONE, app.view(R.id.et_hex_msg2).getVisibility());
        // The update-time label must be followed by a full yyyy-MM-dd HH:mm:ss timestamp.
        assertTrue(text(R.id.tv_updataTime).matches("更新时间:\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
    }

    private String title(int tileId) {
        return ((TextView) app.view(tileId).findViewById(R.id.item_text)).getText().toString();
    }

    private void assertInfo(String id, String temperature, String heating, String touch) {
        assertEquals("传感器:" + id, text(R.id.tv_sensor_id));
        assertEquals("温度:" + temperature + "°C", text(R.id.tv_sensor_temp));
        assertEquals("加热:" + heating, text(R.id.tv_sensor_heatting));
        assertEquals("触摸:" + touch, text(R.id.tv_sensor_touch));
    }

    @Test
    public void viewAATilesShowSensorsAndOpenTheInfoPanel() {
        app.start();
        app.connect(0);
        app.menu(R.id.action_rtlViewAA);
        sendFromController(SENSORS);
        // Tiles do not follow sensor order: ch1 shows sensor 2 (32.0), ch2 sensor 1 (20.5), and
        // ch3 and ch4 both show sensor 3 (22.22 + 0).
        assertEquals("32.0°C", title(R.id.msv_ch1));
        assertEquals("20.5°C", title(R.id.msv_ch2));
        assertEquals("22.22°C", title(R.id.msv_ch3));
        assertEquals("22.22°C", title(R.id.msv_ch4));
        assertTrue(text(R.id.tv_updataTime_aa).startsWith("更新时间:20"));

        MySensorView sensor1 = app.view(R.id.msv_ch2);
        sensor1.performClick();
        View panel = app.view(R.id.my_info_view_aa);
        assertEquals(View.VISIBLE, panel.getVisibility());
        // The panel opened from ch2 names sensor 1 and shows its heating-on and touch-off labels.
        assertInfo("1", "20.5", "是", "否");
        assertEquals(View.GONE, app.view(R.id.tv_sensor_compensation).getVisibility());

        // While the panel is open a new packet updates it: 26.50 - 5 = 21.5, heating off, touch
        // on.
        sendFromController(new int[][]{{2650, 0, 1, -5}});
        assertInfo("1", "21.5", "否", "是");

        panel.performClick();
        // Clicking the panel hides it as INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, panel.getVisibility());

        app.view(R.id.msv_ch3).performClick();
        // The last packet carried only sensor 1, so sensor 3 now reads 0.0 until the next packet
        // gives it 24.00 + 0 = 24.0 with heating on.
        assertInfo("3-1", "0.0", "否", "否");
        sendFromController(new int[][]{{2650, 0, 1, -5}, {3000, 0, 1, 2}, {2400, 1, 0, 0}});
        assertInfo("3-1", "24.0", "是", "否");
    }

    @Test
    public void viewBBTilesShowSensorsFourToSix() {
        app.start();
        app.connect(0);
        app.menu(R.id.action_rtlViewBB);
        sendFromController(SENSORS);
        // ch9 shows sensor 4: 18.00 + 3 = 21.0; ch10 shows a sensor that the packet left at zero.
        assertEquals("21.0°C", title(R.id.msv_ch9));
        assertEquals("0.0°C", title(R.id.msv_ch10));
        assertTrue(text(R.id.tv_updataTime_bb).startsWith("更新时间:20"));

        app.view(R.id.msv_ch9).performClick();
        View panel = app.view(R.id.my_info_view_bb);
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertInfo("4", "21.0", "是", "否");
        panel.performClick();
        assertEquals(View.INVISIBLE, panel.getVisibility());
    }

    @Test
    public void connectingToTheOtherControllerDropsTheFirst() {
        app.start();
        app.connect(0);
        sendFromController(SENSORS);
        List<BleDevice> found = app.scan();
        List<Integer> statuses = new ArrayList<>();
        List<String> subtitles = new ArrayList<>();
        // Records each status together with the subtitle at that moment; listeners registered
        // earlier have already updated the subtitle by then.
        IOnExAction recorder = new IOnExAction() {
            public void onRcvCmd(int cmd, Object obj) { }
            public void onBTStatus(int stat) {
                statuses.add(stat);
                subtitles.add(app.subtitle());
            }
            public void onUpdateHexMsg() { }
            public void onEventBusAction(String tag, Object obj) { }
        };
        MyBle.getInstance().regBTStatusCallBack(recorder);

        MyBle.getInstance().connect(found.get(1));
        app.idle();
        MyBle.getInstance().unRegBTStatusCallBack(recorder);
        // Switching controllers first reports the old link down, then connecting, then connected
        // to the second address, as the matching subtitles show.
        assertEquals(List.of(0, 1, 2), statuses);
        assertEquals(List.of("未连接", "连接中…", "已连接:C0:29:20:22:00:02"), subtitles);
        assertTrue(found.get(0).isDisconnected());
        // Dropping the first link clears the cached upload: ten zeros, an empty update time, and
        // the table back at 0.0.
        assertArrayEquals(new int[10], MyBle.getInstance().getAckRtlData());
        assertEquals("", MyBle.getInstance().getAckRtlDataUpdateTime());
        assertEquals("0.0", text(R.id.et_rtl_temp1));
    }

    @Test
    public void heatingSystemWhileConnectedGoesStraightToRealTimeData() {
        app.start();
        app.connect(0);
        // Back to MainFragment with the link still up, so the main menu's first item skips the
        // scan screen.
        app.clickNav();
        assertEquals(R.id.MainFragment, app.destination());
        app.mainMenu().performItemClick(null, 0, 0);
        app.idle();
        assertEquals(R.id.RtlDataFragment, app.destination());
    }
}
