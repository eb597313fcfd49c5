/*
 * The receiver lives from construction until release. prepare may register it again after a
 * release. Discovery is started and stopped through BluetoothUtils, while the results arrive only
 * through the receiver's callbacks.
 */
package com.fentavel.sdk.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Discovery over the BluetoothAdapter: its broadcasts are reported to the listener, found
 * devices with their signal strength, the end of a discovery, and a device whose bonding
 * completed (ready for startConnect).
 */
class DiscoveryHelper {
    private final Context context;
    private final BluetoothListener listener;
    private BroadcastReceiver receiver;

    /** Registers at once, so a bond that connect() starts is reported without a discovery. */
    DiscoveryHelper(Context context, BluetoothListener listener) {
        this.context = context;
        this.listener = listener;
        prepare();
    }

    /** Registers for the adapter's broadcasts; once until release. */
    void prepare() {
        // Without this guard a second registration would replace the reference to the first
        // receiver, which could then never be unregistered, and each broadcast would be reported
        // twice.
        if (receiver != null) return;
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // DISCOVERY_FINISHED carries no device, so device is null there. That branch never
                // uses it.
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                String action = intent.getAction();
                if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                    // Stored in a shared static before foundDevice, so the listener can read it
                    // during that call. It is Short.MIN_VALUE when the broadcast carries no RSSI.
                    BluetoothManager.Rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE);
                    listener.foundDevice(device);
                } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                    listener.discoveryFinished();
                } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)
                        && intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE) == BluetoothDevice.BOND_BONDED) {
                    listener.startedConnect(device);
                }
            }
        };
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        context.registerReceiver(receiver, filter);
    }

    void startDiscovery() {
        // A discovery already running is cancelled, so that a fresh one begins.
        if (BluetoothUtils.isDiscovering()) {
            BluetoothUtils.cancelDiscovery();
        }
        BluetoothUtils.startDiscovery();
    }

    void stopDiscovery() {
        if (BluetoothUtils.isDiscovering()) {
            BluetoothUtils.cancelDiscovery();
        }
    }

    void release() {
        stopDiscovery();
        // Unregistering a receiver that is not registered throws IllegalArgumentException. The
        // null check and the reset make a repeated release harmless and let prepare register
        // again.
        if (receiver != null) {
            context.unregisterReceiver(receiver);
            receiver = null;
        }
    }
}
