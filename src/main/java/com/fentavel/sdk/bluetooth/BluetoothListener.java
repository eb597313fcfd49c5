/*
 * DiscoveryHelper's receiver calls foundDevice after storing the RSSI, discoveryFinished, and
 * startedConnect only when a bond reaches BOND_BONDED.
 */
package com.fentavel.sdk.bluetooth;

import android.bluetooth.BluetoothDevice;

/**
 * What BluetoothManager and its discovery report: devices found, a bonded device ready to be
 * connected with startConnect, and the connection coming up or going down.
 */
public interface BluetoothListener {

    /** Discovery found a device; BluetoothManager.Rssi holds its signal strength. */
    void foundDevice(BluetoothDevice device);

    /** Discovery has ended. */
    void discoveryFinished();

    /** The device is bonded: startConnect may open the connection. */
    void startedConnect(BluetoothDevice device);

    void connected(BluetoothDevice device);

    void disConnect();
}
