/*
 * Exercises the settings screen end to end: each test starts the app through App, connects the
 * first scanned device, opens the settings menu, types into fields and clicks buttons. Replies
 * arrive only after app.idle() runs the queued main-thread work, so each test checks the status
 * text in tv_msg, the latest toast or field contents both before and after that call. Ble sends
 * every written piece back to its notify callback, so a command's own bytes come back as its
 * reply. JUnit makes a fresh instance, and so a fresh App, for every test, and tearDown closes it.
 */
package cn.mo29.bttemp2022;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import cn.mo29.bttemp2022.Protocol.MP;

@RunWith(RobolectricTestRunner.class)
public class SettingFragmentTest {
    /**
     * HIGH, COMPENSATION and HIGH_VALUES are index-aligned: entry j of each belongs to the same
     * row of the form.
     */
    private static final int[] HIGH = {R.id.et_hight_temp1, R.id.et_hight_temp2, R.id.et_hight_temp3,
            R.id.et_hight_temp4, R.id.et_hight_temp5, R.id.et_hight_temp6, R.id.et_hight_temp7,
            R.id.et_hight_temp8, R.id.et_hight_temp9, R.id.et_hight_temp10};
    private static final int[] COMPENSATION = {R.id.et_compensation_1, R.id.et_compensation_2,
            R.id.et_compensation_3, R.id.et_compensation_4, R.id.et_compensation_5, R.id.et_compensation_6,
            R.id.et_compensation_7, R.id.et_compensation_8, R.id.et_compensation_9, R.id.et_compensation_10};
    /**
     * All of these pass validation, unlike the 655.36 that the refusal test types, which draws the
     * 65535 limit toast.
     */
    private static final String[] HIGH_VALUES = {"30.1", "31.2", "32.3", "33.4", "34.5", "35.6", "36.7", "37.8", "38.9", "39.9"};

    private final App app = new App();

    @After
    public void tearDown() {
        app.close();
    }

    private void openSettings() {
        app.start();
        app.connect(0);
        app.menu(R.id.action_settings);
    }

    private void type(int id, String text) {
        ((TextView) app.view(id)).setText(text);
    }

    private String text(int id) {
        return ((TextView) app.view(id)).getText().toString();
    }

    private void fillArgs() {
        type(R.id.et_lower_temp, "20.5");
        for (int j = 0; j < 10; j++) {
            type(HIGH[j], HIGH_VALUES[j]);
            // Compensation j is j - 5, so the ten fields get -5 through 4, all above the -127
            // minimum that the refusal test checks.
            type(COMPENSATION[j], "" + (j - 5));
        }
    }

    /** Presses the button, checks the sent message, then lets the controller answer. */
    private void command(int button, String sent, String reply) {
        // Before idle() nothing queued has run, so tv_msg still shows the send message; the reply
        // replaces it only afterwards.
        app.view(button).performClick();
        assertEquals(sent, text(R.id.tv_msg));
        app.idle();
        assertEquals(reply, text(R.id.tv_msg));
    }

    @Test
    public void readParametersSendsAndShowsTheReply() {
        openSettings();
        command(R.id.bt_read_args, "发送命令:读取参数...", "收到应答:读取参数");
        // A direct send through MyBle must also succeed while the link is up.
        assertTrue(MyBle.getInstance().sendCmd_Read_Args());
    }

    @Test
    public void writeParametersComeBackAndShowAsTyped() {
        openSettings();
        fillArgs();
        app.view(R.id.bt_write_args).performClick();
        assertEquals("发送命令:设置参数...", text(R.id.tv_msg));
        // Clearing every field after the click means the values checked after idle() can only have
        // been written back from the reply.
        type(R.id.et_lower_temp, "");
        for (int j = 0; j < 10; j++) {
            type(HIGH[j], "");
            type(COMPENSATION[j], "");
        }
        app.idle();
        assertEquals("收到应答:设置参数", text(R.id.tv_msg));
        assertEquals("20.5", text(R.id.et_lower_temp));
        for (int j = 0; j < 10; j++) {
            assertEquals(HIGH_VALUES[j], text(HIGH[j]));
            assertEquals("" + (j - 5), text(COMPENSATION[j]));
        }
    }

    /**
     * Runs idle() before checking, so these asserts also hold if the refusal were shown from
     * posted work; tv_msg carries a number that each case expects.
     */
    private void refusedWrite(String toast, String msg) {
        app.view(R.id.bt_write_args).performClick();
        app.idle();
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
        assertEquals(msg, text(R.id.tv_msg));
    }

    @Test
    public void writeParametersRefusesEmptyUnreadableAndOutOfRangeValues() {
        openSettings();
        fillArgs();
        type(R.id.et_lower_temp, "");
        // The expected numbers are 0 for the lower temperature, 2 and 4 for HIGH[2] and HIGH[4],
        // and 6 and 7 for COMPENSATION[6] and COMPENSATION[7].
        refusedWrite("输入不能为空", "设置参数:输入参数有问题:0");
        fillArgs();
        type(HIGH[2], "abc");
        refusedWrite("数值转换异常", "设置参数:输入参数有问题:2");
        fillArgs();
        type(HIGH[4], "655.36");
        refusedWrite("输入数值,不能超过65535", "设置参数:输入参数有问题:4");
        fillArgs();
        type(COMPENSATION[6], "");
        refusedWrite("输入不能为空", "设置参数:输入参数有问题:6");
        fillArgs();
        type(COMPENSATION[7], "-128");
        refusedWrite("输入数值,不能小于-127", "设置参数:输入参数有问题:7");
    }

    @Test
    public void readOsVerButtonSendsTheTestUploadAsWired() {
        openSettings();
        // The status stays on the send message after idle(), and the first ack value, masked to 16
        // bits, reads 1111.
        command(R.id.bt_read_osver, "发送命令:读取固件版本...", "发送命令:读取固件版本...");
        assertEquals(1111, MyBle.getInstance().getAckRtlData()[0] & 0xFFFF);
    }

    @Test
    public void versionReplyFillsOsVer() {
        openSettings();
        // The packet is written straight through MyBle without a button; its echo fills et_osver
        // and sets the status.
        MyBle.getInstance().sendData(MP.make_pack(227, "OS E0.5".getBytes()));
        app.idle();
        assertEquals("OS E0.5", text(R.id.et_osver));
        assertEquals("收到应答:读固件版本", text(R.id.tv_msg));
    }

    @Test
    public void softResetSendsAndShowsTheReply() {
        openSettings();
        command(R.id.bt_soft_reset, "发送命令:软件复位...", "收到应答:软件复位");
    }

    @Test
    public void enterUpdateModeSendsAndShowsTheReply() {
        openSettings();
        command(R.id.bt_into_update_model, "发送命令:进入升级模式...", "收到应答:进入升级模式");
    }

    @Test
    public void setBleNameShowsTheNameThatComesBack() {
        openSettings();
        // The surrounding spaces are typed on purpose: the reply is expected back trimmed as
        // "HEATER-2".
        type(R.id.et_ble_name, " HEATER-2 ");
        app.view(R.id.bt_set_ble_name).performClick();
        assertEquals("发送命令:修改蓝牙名称...", text(R.id.tv_msg));
        type(R.id.et_ble_name, "");
        app.idle();
        assertEquals("收到应答:修改蓝牙名称", text(R.id.tv_msg));
        assertEquals("HEATER-2", text(R.id.et_ble_name));
    }

    @Test
    public void setBleNameRefusesEmptyChineseAndTooLongNames() {
        openSettings();
        // The third name has 26 letters and 7 digits, 33 characters, one over the 32 limit; each
        // refused case leaves tv_msg empty.
        String[][] cases = {
                {"  ", app.activity.getString(R.string.data_not_null)},
                {"加热器1", app.activity.getString(R.string.ble_name_not_chinese)},
                {"ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456", "蓝牙名称长度不能超过32个字符"}};
        for (String[] c : cases) {
            type(R.id.et_ble_name, c[0]);
            app.view(R.id.bt_set_ble_name).performClick();
            app.idle();
            assertEquals(c[1], ShadowToast.getTextOfLatestToast());
            assertEquals("", text(R.id.tv_msg));
        }
    }

    @Test
    public void factoryVersionShowsCompensationAndHexLog() {
        // Set before start so the factory-only compensation and hex-log views are visible once
        // connected.
        MyBle.getInstance().setAppUIVer(MyBle.APP_UI_VER_FACTORY);
        app.start();
        app.connect(0);
        assertEquals(View.VISIBLE, app.view(R.id.et_rtl_compensation1).getVisibility());
        assertEquals(View.VISIBLE, app.view(R.id.et_hex_msg2).getVisibility());
        MyBle.getInstance().sendData(BluetoothTest.rtlPacket(BluetoothTest.SENSORS));
        app.idle();
        assertEquals("25.5", text(R.id.et_rtl_temp1));
        assertEquals("-5", text(R.id.et_rtl_compensation1));
        assertTrue(text(R.id.et_hex_msg2).startsWith("接收:5E FF FF FF FF EF 01 32 09 F6 01 00 FB"));

        app.menu(R.id.action_settings);
        app.view(R.id.bt_soft_reset).performClick();
        app.idle();
        // The soft-reset bytes appear first as received and then as sent, because the echoed reply
        // is logged above the earlier send.
        assertTrue(text(R.id.et_hex_msg).startsWith(
                "接收:5E FF FF FF FF EF E4 00 2D 16\n发:5E FF FF FF FF EF E4 00 2D 16\n"));
    }
}
