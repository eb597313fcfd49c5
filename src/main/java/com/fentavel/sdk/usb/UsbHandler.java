/*
 * Finds a USB device by vendor and product id, claims its first interface and starts a UsbReader
 * thread that posts each decoded reply back through setRecvBytes. Commands are framed by sendFrame
 * as 02, length, data and LRC, optionally inside an APDU envelope from buildFrame, and written by
 * send in packSize chunks. recv and the APDU exchanges poll the volatile reply fields that the
 * reader fills, resending lastSent after a timeout. Calls run in the order setContext, init,
 * checkPermission and then, once permission is granted, connect. The connected flag follows attach
 * and detach broadcasts.
 */
package com.fentavel.sdk.usb;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.SystemClock;
import android.util.Log;

import com.fentavel.base.SmartPosJni;
import com.fentavel.sdk.util.LogUtils;
import com.fentavel.sdk.util.StringUtils;

import java.util.HashMap;
import java.util.Iterator;

public class UsbHandler {
    static String TAG = UsbHandler.class.getSimpleName();

    private UsbPlugReceiver plugReceiver;
    private UsbInterface usbInterface;
    private UsbDevice device;
    private UsbDeviceConnection connection;
    private UsbEndpoint epOut;
    private UsbEndpoint epIn;
    private UsbReader reader;
    private UsbManager usbManager;
    private Context context;
    private static UsbHandler instance = null;

    /**
     * Shared by every handler instance and set only through getInstance(SmartPosJni);
     * connectDevice and disconnectDevice call into it, so it must be set before either runs.
     */
    private static SmartPosJni smartPosJni;
    /**
     * Null until the first checkPermission call, which also registers permissionReceiver; release
     * uses a non-null value to know that receiver must be unregistered.
     */
    private PendingIntent permissionIntent = null;
    private static final String USB_PERMISSION_ACTION = "com.imagpay.usb.USB_PERMISSION";

    /**
     * Number of resends after the first wait: with 2, recv and awaitRecvString wait up to three
     * times and getDataWithCipherCode sends up to three times.
     */
    private int retryCount = 2;


    /**
     * Both in milliseconds: timeout bounds each wait in getDataWithCipherCode, and recvTimeout is
     * the per-round wait the APDU exchanges pass to recv.
     */
    private int timeout = 3000, recvTimeout = 3000;
    /**
     * Bulk-transfer timeout for each outgoing packet, also copied into the reader when openDevice
     * starts it.
     */
    private volatile int readTimeOut = 500;
    /**
     * Set to 1 only after openDevice has claimed the interface and found both endpoints; close
     * resets it, and connect uses it to skip reopening.
     */
    private int interfaceClaimed = 0;
    /**
     * Tracks attach, detach and connect calls, not whether the device is open; the send and wait
     * paths check it first.
     */
    private boolean connected = false;
    /**
     * Written by the reader thread and polled by waiting callers; volatile so the polling loops
     * see each new reply without locking. send clears recvBytes before writing.
     */
    private volatile byte[] recvBytes = null;
    private volatile String recvString = null;
    /**
     * Padded copy of the last frame written, resent by recv and awaitRecvString after a timeout.
     */
    private  volatile byte[] lastSent = null;
    private boolean autoConn = false;
    private boolean prn = false;
    private boolean debug = false;
    /**
     * Size of every outgoing chunk and of each read the reader makes.
     */
    private int packSize = 64;
    /**
     * 0 selects the default match in checkPermission and connect; any other value requires that
     * vendor with product id 5.
     */
    private int vendorId = 0;

    /**
     * Hex prefixes that buildFrame puts before contact and RF APDUs.
     */
    private static final String CMD_APDU_ENVELOPE_CONTACT = "0154";
    private static final String CMD_APDU_ENVELOPE_RF = "5004";


    /**
     * Listens for the broadcast sent through permissionIntent and reads its grant flag and device
     * extras; any exception while reading them is logged, not thrown. The synchronized block locks
     * this receiver, not the handler.
     */
    private final BroadcastReceiver permissionReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            try {
                synchronized (this) {
                    String action = intent.getAction();
                    if (USB_PERMISSION_ACTION.equals(action)) {
                        if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                            if (intent.getExtra(UsbManager.EXTRA_PERMISSION_GRANTED) != null)
                            {
                                ((Boolean) intent.getExtra(UsbManager.EXTRA_PERMISSION_GRANTED)).booleanValue();
                            }
                            UsbDevice dev = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                            if (dev != null && dev.equals(UsbHandler.this.device)) {
                            }
                        }
                    }
                }
            } catch (Exception e) {
                Log.d(TAG, "permission receiver exception=" + e.toString());
            }
        }
    };

    /**
     * Delegates to the native layer with the given vendor id and returns its result code.
     */
    private int connectDevice(int vendorId){
        return smartPosJni.UsbConnect(vendorId);
    }

    /**
     * Wraps hex APDU data in an envelope. Mode 0 gives prefix 0154, the endpoint as one hex byte,
     * the length and the data; mode 1 gives 5004, the length and the data and ignores endpoint;
     * any other mode yields an empty string. With the two-byte length, mode 0, endpoint 0 and data
     * 00A4 give 0154 00 0002 00A4. The result still needs sendFrame's header and LRC.
     */
    private String buildFrame(int mode, int endpoint, String data){
        StringBuffer frame = new StringBuffer();
        // Length in bytes, so data must be hex without spaces and of even length.
        String len = lengthToHex(data.length()/2);
        if(mode == 0){
            frame.append(CMD_APDU_ENVELOPE_CONTACT)
                    .append(toHexByte(endpoint))
                    .append(len)
                    .append(data);
        }else if(mode == 1){
            frame.append(CMD_APDU_ENVELOPE_RF)
                    .append(len)
                    .append(data);
        }

        return frame.toString();
    }

    /**
     * Polls recvString in 10 ms steps for up to timeout ms per round, over retryCount+1 rounds. A
     * reply of FF, the reader's bad-frame marker, counts as a failure like a timeout; after the
     * last round the current recvString is returned, which can be FF or null. It returns null at
     * once if the device is marked disconnected.
     */
    private String awaitRecvString(int timeout){
        for (int ret = retryCount; ret >= 0; ret--) {
            if (!isConnected()) {
                return null;
            }
            // The first round only waits, since the caller has already sent the frame; later
            // rounds resend lastSent.
            if (ret != retryCount) {
                send(lastSent);
            }
            int timeCnt = 0;
            while (recvString == null && timeCnt < timeout) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                }
                timeCnt += 10;
            }
            if (recvString != null && !recvString.equals("FF")) {
                return recvString;
            }
            // timeout or "FF" response
            LogUtils.e("Usb recv", "Time out, retry count = " + ret);
        }
        return recvString;
    }

    private boolean sendFrame(String command) {

        if(isConnected()){
            // Spaces are stripped so commands can be written as spaced hex.
            String data = command.replaceAll(" ", "");
            int len = data.length();
            StringBuffer frame = new StringBuffer();
            // The length field counts the bytes of data, half its hex digits.
            String length = lengthToHex(len / 2);
            String temp = length + data;
            // The LRC is the XOR of every byte of length and data; the 02 start byte is not
            // included. With a two-byte length, data "0102" gives temp "00020102" and lrc =
            // 00^02^01^02 = 01. The bound len+3 covers exactly those len+4 digits.
            int lrc = 0;
            for(int i=0;i<=len+3;i+=2){
                String t = temp.substring(i, i+2);
                if(i==0){
                    lrc = Integer.parseInt(t,16);
                }else{
                    lrc ^= Integer.parseInt(t,16);
                }
            }
            String lrcStr = toHexByte(lrc);
            // The frame layout 02, length, data, LRC matches what UsbReader checks on replies.
            frame.append("02")
                    .append(length)
                    .append(data)
                    .append(lrcStr);



            // send pads the frame to packSize and clears recvBytes; the result is false if any
            // chunk fails.
            return send(frame.toString());
        }
        return false;
    }

    /**
     * sendFrame's LRC loop and the reader both treat this as a two-byte length.
     */
    private String lengthToHex(int len){
        byte[] bytes = StringUtils.intToBytes2Byte(len);
        return StringUtils.convertBytesToHex(bytes);
    }

    /**
     * Unregisters any previous plug receiver so repeated init calls leave a single one; requires
     * the context from setContext.
     */
    private void registerPlugReceiver() {
        if (plugReceiver != null) unregisterPlugReceiver();
        plugReceiver = new UsbPlugReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        context.registerReceiver(plugReceiver, filter);
    }

    /**
     * Pads a single hex digit, so 5 gives 05 and 255 gives ff; values above 255 give more than two
     * digits.
     */
    private String toHexByte(int index) {
        String hex = Integer.toHexString(index);
        return hex.length() == 1 ? "0" + hex : hex;
    }


    /**
     * Exceptions from unregistering a receiver that is not registered are only logged.
     */
    private void unregisterPlugReceiver() {
        try {
            context.unregisterReceiver(plugReceiver);
        } catch (Exception e) {
            Log.d(TAG, e.getMessage());
        }
    }


    private int disconnectDevice(){
        return smartPosJni.UsbDisConnect();
    }

    /**
     * Clearing the flag stops the send paths; close then stops the reader, releases the interface
     * and drops the device, so the next connect scans again.
     */
    private void markDisconnected() {
        connected = false;
        close();
    }


    /**
     * Only sets the flag; the device is opened by connect.
     */
    private void markConnected() {
        if (connected) return;
        connected = true;
    }


    /**
     * Lazily creates the singleton under the class lock. After release clears it, the next call
     * builds a fresh handler whose context and settings are back to defaults, while the static
     * smartPosJni stays.
     */
    public static UsbHandler getInstance() {
        if (null == instance) {
            synchronized (UsbHandler.class) {
                if (null == instance) {
                    instance = new UsbHandler();
                }
            }
        }
        return instance;
    }

    /**
     * Replaces the native bridge for every holder of the handler before returning the shared
     * instance.
     */
    public  static UsbHandler getInstance(SmartPosJni smartPosJni){
        UsbHandler.smartPosJni = smartPosJni;
        return getInstance();
    }


    private UsbHandler() {

    }


    /**
     * Reacts to any USB attach or detach, not only the matched device.
     */
    private class UsbPlugReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "UsbPlugReceiver onReceive: " + intent.getAction());
            String action = intent.getAction();
            if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                // An attach while already marked connected is ignored; otherwise the flag is set
                // and, with autoConn, connect opens the device.
                if (connected) {
                    return;
                }
                markConnected();
                if (isAutoConn()) {
                    connect();
                }
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                // A detach of any device marks the handler disconnected and closes the open
                // device.
                markDisconnected();
            }
        }
    }



    /**
     * Needs device set by connect and permission already granted. Opens the connection, claims
     * interface 0, picks interrupt OUT and IN endpoints and starts the reader on the IN one,
     * returning a USBConstants code at the first failing step. connect closes the device on any
     * code but USB_STATUS_OK. Exceptions from the permission check or the open are only logged.
     */
    private int openDevice() {
        if (!isConnected()) {
            Log.d(TAG, "pls insert usb device");
            return USBConstants.USB_DEVICE_DISCONN;
        }
        Log.d(TAG, "open usb device...");

        try {
            if (!usbManager.hasPermission(device)) {
                Log.d(TAG, "usb no permission");
                return USBConstants.USB_NO_PERMISSION;
            }
            connection = usbManager.openDevice(device);
            if (connection == null) {
                Log.d(TAG, "usbManager.openDevice error");
                return USBConstants.USB_DEVICE_OPENERR;
            }
        } catch (Exception e) {
            Log.d(TAG, e.getMessage());
        }
        int cnt = device.getInterfaceCount();
        Log.d(TAG, "usbManager.openDevice ,Interface Count=" + cnt);
        if (cnt == 0) {
            Log.d(TAG, "getInterfaceCount is 0");
            return USBConstants.USB_INFCOUNT_ERR;
        }
        usbInterface = device.getInterface(0);
        if (usbInterface == null) {
            Log.d(TAG, "getInterface(0) error");
            return USBConstants.USB_OPEN_INTERERR;
        }
        // force=true lets the claim detach a kernel driver bound to the interface.
        if (!connection.claimInterface(usbInterface, true)) {
            Log.d(TAG, "claimInterface error");
            return USBConstants.USB_OPEN_INTERERR;
        }

        final int endPointCount = usbInterface.getEndpointCount();
        if (endPointCount < 1) {
            Log.d(TAG, "getEndpointCount() < 1");
            return USBConstants.USB_NO_ENDPOINT;
        }

        // When several interrupt endpoints share a direction, the last one in the list is kept.
        for (int i = 0; i < endPointCount; i++) {
            UsbEndpoint ep = usbInterface.getEndpoint(i);
            if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_INT && ep.getDirection() == UsbConstants.USB_DIR_OUT) {
                epOut = ep;
                Log.d(TAG, "get EndPoint epOut");
            }
            if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_INT && ep.getDirection() == UsbConstants.USB_DIR_IN) {
                epIn = ep;
                Log.d(TAG, "get EndPoint epIn");
            }
        }

        if (epIn == null || epOut == null) {
            Log.d(TAG, "epIn or epOut is null");
            return USBConstants.USB_POINT_NULL;
        }
        // Set only here, after both endpoints are found.
        interfaceClaimed = 1;

        // The reader reads epIn through the same connection and uses readTimeOut as its bulk-read
        // timeout.
        reader = new UsbReader(this, epIn, connection);
        reader.setTimeout(readTimeOut);
        reader.start();

        return USBConstants.USB_STATUS_OK;
    }


    /**
     * Unregisters both receivers, closes the device and clears the singleton so getInstance builds
     * a new handler.
     */
    private void release() {
        unregisterPlugReceiver();
        // permissionReceiver is registered only once permissionIntent exists.
        if (permissionIntent != null) {
            context.unregisterReceiver(permissionReceiver);
        }
        close();
        if (instance != null) {
            instance = null;
        }
    }

    /**
     * Read by UsbReader at thread start as its read size.
     */
    int getPackSize() {
        return packSize;
    }

    protected void setRecvString(String recvString) {
        this.recvString = recvString;
    }

    /**
     * Called from the reader thread. A one-byte {-1} array marks a bad header, length or LRC.
     * recvString gets the same reply as upper-case hex, so a bad frame reads "FF".
     */
    protected void setRecvBytes(byte[] bytes) {
        this.recvBytes = bytes;
        setRecvString(StringUtils.convertBytesToHex(bytes).toUpperCase());
    }

    /**
     * Asks the user for USB permission; the answer arrives later as a broadcast, so connect must
     * wait for it. The PendingIntent and permissionReceiver are created once. If a device and
     * manager are already known, the request goes out at once. Otherwise the device list is
     * scanned with the same rules as connect; in default mode there is no break, so the last
     * matching device is picked. Nothing is requested when no device matches.
     */
    public void checkPermission() {
        if (permissionIntent == null) {
            // use broadcast request permit
            permissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(USB_PERMISSION_ACTION), 0);
            IntentFilter filter = new IntentFilter(USB_PERMISSION_ACTION);
            context.registerReceiver(permissionReceiver, filter);
        }
        if (device != null && usbManager != null) {
            usbManager.requestPermission(device, permissionIntent);
            return;
        }
        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (usbManager == null) {
            Log.d(TAG, "checkPermission:get usb service failure");
            return;
        }
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
        if (deviceList.size() < 1) {
            Log.d(TAG, "checkPermission:get:do not find any usb device");
            return;
        }

        while (deviceIterator.hasNext()) {
            UsbDevice device = deviceIterator.next();
            Log.d(TAG, String.format("VendorId:%#x,ProductId:%#x",
                    device.getVendorId(), device.getProductId()));
            // Default mode accepts vendor 2049 or 2050 with product 5 or 6; a set vendorId accepts
            // only that vendor with product 5 and stops at the first match.
            if (vendorId == 0) {
                if ((device.getVendorId() == 2049 || device.getVendorId() == 2050) &&
                        (device.getProductId() == 5 || device.getProductId() == 6)) {
                    this.device = device;
                    Log.d(TAG, "checkPermission:get:find vendor=0x0801/0x0802, productId=0x0005");
                }
            } else if (device.getVendorId() == vendorId
                    && device.getProductId() == 5) {
                this.device = device;
                Log.d(TAG,
                        String.format(
                                "checkPermission:get:find vendor=%#x, productId=0x0005",
                                vendorId));
                break;
            }
        }
        if (this.device == null) {
            Log.d(TAG, "checkPermission:get:not find vendor=0x0801/0x0802, productId=0x0005");
            return;
        }

        usbManager.requestPermission(this.device, permissionIntent);
    }

    /**
     * Locks the handler like connect. Stopping the reader only clears its run flag, and the
     * interface is released only when it was claimed. Clearing device makes the next connect scan
     * and open again.
     */
    public void close() {
        synchronized (this) {
            if (reader != null) {
                reader.stop();
            }
            if (interfaceClaimed > 0 && connection != null) {
                connection.releaseInterface(usbInterface);
                interfaceClaimed = 0;
            }
            if (connection != null) {
                connection.close();
            }

            if (this.device != null) {
                this.device = null;
            }
        }
    }

    /**
     * Returns USB_HAS_CONNECTED while the opened device's interface is claimed, without reopening
     * it. Permission must
     * already be granted through checkPermission. Otherwise openDevice returns USB_NO_PERMISSION
     * and close() clears the device.
     */
    public int connect() {

        synchronized (this) {
            // Both checks are needed, because checkPermission can set device without opening a
            // connection.
            if (this.device != null && interfaceClaimed > 0) {
                Log.d(TAG, "usb device has been connected");
                return USBConstants.USB_HAS_CONNECTED;
            }
            usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
            if (usbManager == null) {
                Log.d(TAG, "get usb service failure");
                return USBConstants.USB_GET_SERVICE_FAIL;
            }
            HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
            Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
            if (deviceList.size() < 1) {
                Log.d(TAG, "do not find any usb device");
                return USBConstants.USB_NO_USB_DEVICE;
            }
            // Same matching rules as checkPermission; in default mode the last match in the list
            // wins.
            while (deviceIterator.hasNext()) {
                UsbDevice device = deviceIterator.next();
                Log.d(TAG, String.format("VendorId:%#x,ProductId:%#x", device.getVendorId(),device.getProductId()));
                if (vendorId == 0) {
                    if ((device.getVendorId() == 2049 || device.getVendorId() == 2050) && (device.getProductId() == 5 || device.getProductId() == 6)) {
                        this.device = device;
                        Log.d(TAG, "find vendor=0x0801/0x0802, productId=0x0005");
                    }
                } else if (device.getVendorId() == vendorId && device.getProductId() == 5) {
                    this.device = device;
                    Log.d(TAG, String.format("connect:get:find vendor=%#x, productId=0x0005",vendorId));
                    break;
                }
            }
            if (this.device == null) {
                Log.d(TAG, "not find vendor=0x0801/0x0802, productId=0x0005");
                return USBConstants.USB_NOT_FIND_DEVICE;
            }


            // Setting the flag before opening lets openDevice pass its isConnected check even when
            // no attach broadcast was received.
            markConnected();
            if (interfaceClaimed < 1) {
                int code = openDevice();
                if (code != USBConstants.USB_STATUS_OK) {
                    // close clears device, so a failed open leaves the handler ready to rescan on
                    // the next call.
                    close();
                }
                return code;
            }
            return USBConstants.USB_STATUS_OK;
        }
    }




    /**
     * Makes up to retryCount+1 attempts. Each one clears recvString, waits 50 ms, sends the framed
     * command and polls every 100 ms for up to timeout ms. With retryCount 2 and timeout 3000 that
     * is at most three attempts of about 3 s each. Returns the first reply as hex, which can be FF
     * for a bad frame, or null if disconnected or if every attempt timed out.
     */
    public String getDataWithCipherCode(String command) {
        for (int i = retryCount + 1; i > 0; i--) {
            if (!isConnected()) {
                return null;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
            }
            recvString = null;
            sendFrame(command);
            int timeCnt = 0;
            while (null == recvString && timeCnt < timeout) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                }

                timeCnt += 100;
            }
            if (null != recvString) {
                break;
            }
        }
        return recvString;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public int getTimeout() {
        return timeout;
    }

    /**
     * Sends the APDU in the contact envelope with endpoint 0 and waits through recv. A reply is
     * kept only if it has more than three bytes and starts with byte 00; its first three bytes are
     * dropped, so 00AABBCCDD gives CCDD. Shorter replies, the one-byte FF marker and replies with
     * another first byte give null.
     */
    public String icExchangeAPDU(String apdu) {
        String respApdu = null;
        sendFrame(buildFrame(0,0,apdu));
        String resp = StringUtils.convertBytesToHex(recv(recvTimeout));

        if(resp!=null && resp.length()/2>3){
            if(resp.startsWith("00")){
               resp = resp.substring(6);
               respApdu=resp;
            }
        }
        return respApdu;
    }





    /**
     * setContext must be called first. Each call replaces the plug receiver of the call before.
     */
    public UsbHandler init() {
        if (context == null) {
            throw new RuntimeException("UsbHandler must set Context");
        }
        registerPlugReceiver();
        return this;
    }

    public boolean isAutoConn() {
        return autoConn;
    }

    /**
     * Plug state only; true does not mean openDevice succeeded.
     */
    public boolean isConnected() {
        return connected;
    }

    /**
     * Polls recvBytes in 10 ms steps for up to timeout ms per round, over retryCount+1 rounds,
     * resending lastSent before each round after the first. send clears recvBytes, so a reply left
     * from an earlier command is not returned. The result can be the one-byte {-1} bad-frame
     * marker, or null after a disconnect or when every round timed out.
     */
    public byte[] recv(int timeout){
            int timeCnt = 0;
        int resend = retryCount;

            while (resend>=0) {
                if(!isConnected()){
                    return null;
                }
                if(resend!=retryCount){
                    send(lastSent);
                }
                timeCnt = 0;
                while (recvBytes == null && timeCnt < timeout) {
                    SystemClock.sleep(10);
                    timeCnt += 10;
                }
                if(recvBytes!=null){
                    return recvBytes;
                }
                LogUtils.e("Usb recv","Time out, retry count = "+resend);
                resend--;
            }
            return recvBytes;
    }

    /**
     * Same as icExchangeAPDU but with the RF envelope; buildFrame ignores the endpoint 5 in mode
     * 1.
     */
    public String rfExchangeAPDU(String apdu) {
        String respApdu = null;
        sendFrame(buildFrame(1,5,apdu));
        String resp = StringUtils.convertBytesToHex(recv(recvTimeout));

        if(resp!=null && resp.length()/2>3){
            if(resp.startsWith("00")){
                resp = resp.substring(6);
                respApdu=resp;
            }
        }
        return respApdu;
    }


    public boolean isPrn() {
        return prn;
    }

    /**
     * Converts hex to bytes and writes them as given, with no header or LRC.
     */
    public boolean send(String send) {
        return send(StringUtils.convertHexToBytes(send));
    }

    /**
     * Requires an open connection from openDevice. Pads with zero bytes to a multiple of packSize,
     * so 70 bytes with packSize 64 become 128, written in two transfers that are each bounded by
     * readTimeOut. A negative count stops at that chunk and returns false.
     */
    public boolean send(byte[] send) {
        // Cleared first so that waiters only see replies arriving after this write.
        recvBytes = null;
        LogUtils.d(TAG, "Usb send ==> " + StringUtils.convertBytesToHex(send));
        if (send.length % packSize != 0) {
            byte[] tbytes = new byte[(send.length / packSize + 1) * packSize];
            System.arraycopy(send, 0, tbytes, 0, send.length);
            send = tbytes;
        }
        lastSent = send;
        int offset = 0;
        int cnt = 0;
        for (int i = 0; i < send.length / packSize; i++, offset += packSize) {
            cnt = connection.bulkTransfer(epOut, send, offset, packSize,
                    readTimeOut);
            if (cnt < 0) {
                Log.d(TAG, "cmd send error,cnt =" + cnt + ",i=" + i);
                return false;
            }
        }

        return true;
    }

    public void setAutoConn(boolean autoConn) {
        this.autoConn = autoConn;
    }

    /**
     * Keeps the application context, so the receivers registered through it are not tied to one
     * Activity.
     */
    public UsbHandler setContext(Context context) {
        this.context = context.getApplicationContext();
        return this;
    }


    /**
     * Sends use the new size at once; a running reader keeps the size it read at start.
     */
    public void setPackSize(int packSize) {
        this.packSize = packSize;
    }

    /**
     * Applies to sends at once and to the reader started by the next openDevice.
     */
    public void setReadTimeOut(int readTimeOut) {
        this.readTimeOut = readTimeOut;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }


    /**
     * Takes effect at the next device scan in checkPermission or connect.
     */
    public UsbHandler setVendorId(int vendorId) {
        this.vendorId = vendorId;
        return this;
    }

}
