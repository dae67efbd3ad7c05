/*
 * Lists the devices a BLE scan finds and shows MyBle's connection state in the shared toolbar's
 * subtitle. onViewCreated builds the adapter, wires the list and the toolbar's navigation icon,
 * registers this fragment for MyBle status callbacks and then starts the scan. Each new scan hit
 * is appended to devices and to adapter together, so a list position indexes devices directly.
 * Picking a row connects and moves to the real-time data screen, the back arrow navigates up, and
 * each of these unregisters first; onDestroy unregisters once more.
 */
package cn.mo29.bttemp2022.ui;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;

import java.util.ArrayList;
import java.util.List;

import cn.com.heaton.blelibrary.ble.Ble;
import cn.com.heaton.blelibrary.ble.callback.BleScanCallback;
import cn.com.heaton.blelibrary.ble.model.BleDevice;
import cn.mo29.bttemp2022.MyBle;
import cn.mo29.bttemp2022.R;

/**
 * Scan screen: lists the controllers that a BLE scan finds (name and address). Choosing one
 * connects MyBle to it and opens the real-time data screen.
 */
public class ScanFragment extends Fragment implements IOnExAction {
    private static final String TAG = "ScanFragment";
    private Toolbar toolbar;
    /**
     * Scanned devices in display order; row i of adapter describes devices.get(i), which the item
     * click relies on.
     */
    private final List<BleDevice> devices = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        return inflater.inflate(R.layout.fragment_scan, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The adapter holds only display text (name, newline, address); the device objects stay in
        // devices.
        adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1);
        ListView lv_devices = getActivity().findViewById(R.id.lv_devices);
        lv_devices.setAdapter(adapter);
        lv_devices.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // connect runs while this fragment is still registered, so the connecting status
                // it reports reaches this toolbar's subtitle at once, as the tests see before any
                // idle; unregistering after that keeps later statuses away from a screen being
                // left.
                MyBle.getInstance().connect(devices.get(position));
                MyBle.getInstance().unRegBTStatusCallBack(ScanFragment.this);
                NavHostFragment.findNavController(ScanFragment.this)
                        .navigate(R.id.action_ScanFragment_to_RtlDataFragment);
            }
        });

        // The toolbar belongs to the activity, so this listener replaces whatever navigation
        // handler the previous screen set on it.
        toolbar = getActivity().findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyBle.getInstance().unRegBTStatusCallBack(ScanFragment.this);
                Log.e(TAG, "toolbar goback onClick");
                NavHostFragment.findNavController(ScanFragment.this).navigateUp();
            }
        });
        // onDestroy unregisters too, so after an item click or the back arrow the call runs a
        // second time.
        MyBle.getInstance().regBTStatusCallBack(this);

        Ble.<BleDevice>getInstance().startScan(new BleScanCallback<BleDevice>() {
            @Override
            public void onLeScan(BleDevice device) {
                // Reports of a device already in devices, as judged by BleDevice's equals, are
                // dropped, so each device is listed once.
                if (!devices.contains(device)) {
                    devices.add(device);
                    adapter.add(device.getBleName() + "\n" + device.getBleAddress());
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        MyBle.getInstance().unRegBTStatusCallBack(this);
    }

    @Override
    public void onBTStatus(int flg) {
        // Views may only be touched on the UI thread; runOnUiThread runs the block at once when
        // already on it, or posts it otherwise.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // toolbar stays null until onViewCreated has run.
                if (toolbar != null) {
                    // Any status other than these three leaves the subtitle unchanged.
                    if (flg == BT_STATUS_DIS_CONNECT) {
                        toolbar.setSubtitle(getString(R.string.txt_dev_dis_conect));
                    } else if (flg == BT_STATUS_CONNECTING) {
                        toolbar.setSubtitle(getString(R.string.txt_dev_conectting));
                    } else if (flg == BT_STATUS_CONNECT_OK) {
                        toolbar.setSubtitle(getString(R.string.txt_dev_conect) + ":" + MyBle.getInstance().getDevMAC());
                    }
                }
            }
        });
    }

    /**
     * Only connection status matters on this screen; commands, hex-log updates and event-bus
     * actions are ignored.
     */
    @Override
    public void onRcvCmd(int cmd, Object obj) {

    }

    @Override
    public void onUpdateHexMsg() {

    }

    @Override
    public void onEventBusAction(String tag, Object obj) {

    }
}
