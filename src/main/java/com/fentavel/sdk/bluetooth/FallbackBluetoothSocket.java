/*
 * An RfcommConnection that opens a second socket to the same remote device as the socket it is
 * given, on RFCOMM channel 1, through the reflective createRfcommSocket method. Every overridden
 * method (both streams, connect and close) acts on that second socket, not the given one. A
 * reflection failure in the constructor surfaces as FallbackException.
 */
package com.fentavel.sdk.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;

class FallbackBluetoothSocket extends RfcommConnection {

	private BluetoothSocket rfcommSocket;

	public FallbackBluetoothSocket(BluetoothSocket sdkSocket)
			throws FallbackException {
		super(sdkSocket);
		try {
			BluetoothDevice device = sdkSocket.getRemoteDevice();
			Method method = device.getClass().getMethod("createRfcommSocket", int.class);
			// The channel is fixed at 1 instead of being looked up through a service UUID.
			rfcommSocket = (BluetoothSocket) method.invoke(device, 1);
		} catch (Exception e) {
			throw new FallbackException(e);
		}
	}

	@Override
	public InputStream inputStream() throws IOException {
		return rfcommSocket.getInputStream();
	}

	@Override
	public OutputStream outputStream() throws IOException {
		return rfcommSocket.getOutputStream();
	}

	@Override
	public void connect() throws IOException {
		rfcommSocket.connect();
	}

	@Override
	public void close() throws IOException {
		rfcommSocket.close();
	}

	public static class FallbackException extends Exception {

        private static final long serialVersionUID = 1L;

		public FallbackException(Exception e) {
			super(e);
		}

	}

}
