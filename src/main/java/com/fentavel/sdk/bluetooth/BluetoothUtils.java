/*
 * Static helpers over the default BluetoothAdapter and a BluetoothDevice: adapter on and off,
 * discovery wrappers, bonding and pairing calls, and a save and restore pair for the adapter's
 * enabled state. The bonding helpers look up BluetoothDevice methods by name through reflection,
 * so a lookup or invocation failure is logged and becomes false instead of an exception.
 * connectDevice chains address validation and pairWithPin, which runs setPin then createBond, and
 * returns the device only when that chain reports success. Each adapter helper other than
 * getBondedDevices checks for a missing adapter and then returns false or null or does nothing.
 */
package com.fentavel.sdk.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

final class BluetoothUtils {

	private static final String TAG = "BTUtils";

	/**
	 * Written by saveAdapterState and read by restoreAdapterState. It starts false, so restoring
	 * without an earlier save turns an enabled adapter off.
	 */
	private static boolean adapterWasEnabled = false;

	public static BluetoothDevice connectDevice(String address, String password) {
		if (!BluetoothAdapter.checkBluetoothAddress(address)) {
			Log.d(TAG, "Bluetooth address is invalid!");
			return null;
		} else {
			BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
			if (btAdapter == null)
				return null;
			BluetoothDevice device = btAdapter.getRemoteDevice(address);
			// Null also when the address is well-formed but pairing could not start; an already
			// bonded device is returned without pairing.
			if (BluetoothUtils.pairWithPin(device, password)) {
				return device;
			} else {
				return null;
			}
		}
	}

	public static void saveAdapterState() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		adapterWasEnabled = adapter != null && adapter.isEnabled();
	}

	public static boolean createBond(BluetoothDevice device) {
		Method method;
		try {
			method = BluetoothDevice.class.getMethod("createBond");
			// The Boolean result is unboxed; any exception, including a missing method, ends in
			// the catch and gives false.
			return (Boolean) method.invoke(device);
		} catch (Exception e) {
			Log.e(TAG, "CreateBond failed!", e);
		}
		return false;
	}

	public static boolean pairWithPin(BluetoothDevice device, String password) {
		boolean result = true;
		int state = device.getBondState();
		// Only an unbonded device is paired; bonded or bonding devices return true untouched.
		if (state == BluetoothDevice.BOND_NONE) {
			try {
				Log.d(TAG, "Try to bond");
				result = setPin(device, password);
				if (result)
					result = createBond(device);
			} catch (Exception e) {
				result = false;
				Log.e(TAG, "Pair failed!", e);
			}
		}
		return result;
	}

	public static void restoreAdapterState() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter != null) {
			// enable and disable only request the change, so isEnabled may still report the old
			// state right after this call.
			if (adapterWasEnabled && !adapter.isEnabled()) {
				adapter.enable();
			} else if (!adapterWasEnabled && adapter.isEnabled()) {
				adapter.disable();
			}
		}
	}

	public static boolean removeBond(BluetoothDevice device) {
		Method method;
		try {
			method = BluetoothDevice.class.getMethod("removeBond");
			return (Boolean) method.invoke(device);
		} catch (Exception e) {
			Log.e(TAG, "RemoveBond failed!", e);
		}

		return false;
	}

	public static boolean setPin(BluetoothDevice device, String pinCode) {
		Method method;
		try {
			method = BluetoothDevice.class.getMethod("setPin", byte[].class);
			// getBytes uses the platform default charset; a null pinCode throws inside the try and
			// gives false.
			return (Boolean) method.invoke(device, pinCode.getBytes());
		} catch (Exception e) {
			Log.e(TAG, "SetPin failed!", e);
		}
		return false;
	}

	public static boolean enableAdapter() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter != null) {
			if (!adapter.isEnabled()) {
				return adapter.enable();
			}
		}
		// False here means no change was requested, either because there is no adapter or because
		// it was already on; it does not mean the adapter is off.
		return false;
	}

	public static boolean cancelPairingUserInput(BluetoothDevice device) {
		Method method;
		try {
			method = BluetoothDevice.class.getMethod(
					"cancelPairingUserInput");
			return (Boolean) method.invoke(device);
		} catch (Exception e) {
			Log.e(TAG, "CancelPairingUserInput failed!", e);
		}
		return false;
	}

	public static boolean disableAdapter() {
		BluetoothAdapter adapter = BluetoothAdapter
				.getDefaultAdapter();
		if (adapter != null) {
			if (adapter.isEnabled()) {
				return adapter.disable();
			}
		}
		// As in enableAdapter, false can also mean the adapter was already off.
		return false;
	}

	public static boolean cancelBondProcess(BluetoothDevice device) {
		Method method;
		try {
			method = BluetoothDevice.class.getMethod("cancelBondProcess");
			return (Boolean) method.invoke(device);
		} catch (Exception e) {
			Log.e(TAG, "CancelBondProcess failed!", e);
		}
		return false;
	}

	public static boolean isAdapterEnabled() {
		BluetoothAdapter adapter = BluetoothAdapter
				.getDefaultAdapter();
		if (adapter == null) {
			return false;
		} else {
			return adapter.isEnabled();
		}
	}

	public static boolean startDiscovery() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		return adapter != null && adapter.startDiscovery();
	}

	public static boolean cancelDiscovery() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		return adapter != null && adapter.cancelDiscovery();
	}

	public static boolean isDiscovering() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		return adapter != null && adapter.isDiscovering();
	}

	public static List<BluetoothDevice> getBondedDevices() {
		// Copies the bonded set into a new list, so the caller may change it.
		return new ArrayList<>(BluetoothAdapter.getDefaultAdapter().getBondedDevices());
	}
}
