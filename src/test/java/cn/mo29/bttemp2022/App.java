package cn.mo29.bttemp2022;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;

import androidx.appcompat.widget.Toolbar;
import androidx.navigation.fragment.NavHostFragment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import cn.com.heaton.blelibrary.ble.Ble;
import cn.com.heaton.blelibrary.ble.callback.BleScanCallback;
import cn.com.heaton.blelibrary.ble.model.BleDevice;

/** Drives MainActivity the way a user does, for the tests. */
public class App {
    private ActivityController<MainActivity> controller;
    public MainActivity activity;

    public MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    /** Lets a second pass on the main thread: links come up, writes and loopback replies arrive. */
    public void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    public <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    public Toolbar toolbar() {
        return view(R.id.toolbar);
    }

    public String subtitle() {
        CharSequence s = toolbar().getSubtitle();
        return s == null ? null : s.toString();
    }

    public void clickNav() {
        Toolbar toolbar = toolbar();
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
        }
        idle();
    }

    public void menu(int itemId) {
        toolbar().getMenu().performIdentifierAction(itemId, 0);
        idle();
    }

    public int destination() {
        NavHostFragment host = (NavHostFragment) activity.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        return host.getNavController().getCurrentDestination().getId();
    }

    /** Presses button_menu and returns the list that its popup menu shows. */
    public ListView mainMenu() {
        view(R.id.button_menu).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        return find(popup.getContentView(), ListView.class);
    }

    /** Main menu, "heating system", then the scan screen's item at index: connects and opens the data table. */
    public void connect(int index) {
        mainMenu().performItemClick(null, 0, 0);
        idle();
        ListView devices = view(R.id.lv_devices);
        devices.performItemClick(null, index, index);
        idle();
    }

    /** The controllers that a BLE scan finds. */
    public List<BleDevice> scan() {
        List<BleDevice> found = new ArrayList<>();
        Ble.<BleDevice>getInstance().startScan(new BleScanCallback<BleDevice>() {
            @Override
            public void onLeScan(BleDevice device) {
                found.add(device);
            }
        });
        idle();
        return found;
    }

    public static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Leaves no link, listener or factory setting behind for the next test. */
    public void close() {
        if (controller != null) controller.pause().stop().destroy();
        MyBle.getInstance().disconnect();
        MyBle.getInstance().setAppUIVer(MyBle.APP_UI_VER_USER);
        idle();
    }
}
