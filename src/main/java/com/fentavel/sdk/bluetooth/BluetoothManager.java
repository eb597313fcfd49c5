/*
 * Keeps one shared connection to a Bluetooth card reader. Discovery and bonding go through
 * DiscoveryHelper and BluetoothUtils, then startConnect opens an RFCOMM socket on the Serial Port
 * Profile, starts a ConnectionReader and an SppWriter, and sets the connected flag. Outgoing
 * commands are hex strings framed by sendFrame and written by send. handleResponse sorts each
 * reply handed to it: status codes are posted to the main thread and become OnBluetoothEmvListener
 * callbacks, and every other reply lands in the static lastResponse slot that recv and
 * sendFrameAndWait poll. setContext and setBluetoothListener must come before init, and init must
 * come before discovery, connect and startConnect, which use the DiscoveryHelper it builds.
 */
package com.fentavel.sdk.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.fentavel.sdk.DriverManager;
import com.fentavel.sdk.bluetooth.emv.CardDetectedEnum;
import com.fentavel.sdk.bluetooth.emv.EmvStatusEnum;
import com.fentavel.sdk.bluetooth.emv.OnBlePayEmvListener;
import com.fentavel.sdk.bluetooth.emv.OnBluetoothEmvListener;
import com.fentavel.sdk.util.LogUtils;
import com.fentavel.sdk.util.StringUtils;

import java.io.IOException;
import java.util.Arrays;
import java.util.UUID;

/**
 * Bluetooth manager
 */
public class BluetoothManager {

    private static final String TAG = "BluetoothManager";

    /** message: data */
    private static final int MSG_WHAT_DATA = 9001;
    /** Card inserted */
    private static final String CODE_CARD_INSERTED = "49";
    /** Card removed */
    private static final String CODE_CARD_REMOVED = "4f";
    /** Card swiped */
    private static final String CODE_CARD_SWIPED = "4d";
    /** Contactless card detected */
    private static final String CODE_CONTACTLESS_FOUND = "50";
    /** EMV timeout */
    private static final String CODE_EMV_TIMEOUT = "51";
    /** Password entry timeout */
    private static final String CODE_PASSWORD_TIMEOUT = "52";
    /** Enter key pressed */
    private static final String CODE_KEY_ENTER = "53";
    /** Cancel key pressed */
    private static final String CODE_KEY_CANCEL = "43";
    /** PBOC processing succeeded */
    private static final String CODE_PBOC_OK = "5400";
    /** PBOC processing failed (prefix) */
    private static final String CODE_PBOC_ERR = "55";
    /** QPBOC processing succeeded */
    private static final String CODE_QPBOC_OK = "5600";
    /** QPBOC processing failed (prefix) */
    private static final String CODE_QPBOC_ERR = "57";
    /** Contact card APDU envelope */
    private static final String CODE_APDU_ENVELOPE_CONTACT = "0154";
    /** Contactless card APDU envelope */
    private static final String CODE_APDU_ENVELOPE_RF = "5004";
    /** Cancel card search */
    private static final String CODE_CANCEL_SEARCH = "58";

    /**
     * Well-known Serial Port Profile UUID; createRfcommSocketToServiceRecord uses it to find the
     * reader's RFCOMM service.
     */
    private static final UUID SPP_UUID = UUID
            .fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * handleResponse matches these exactly, except the PBOC and QPBOC error codes, which are
     * prefixes: a reply such as "5501" is an event too.
     */
    private static final String[] KNOWN_CODES = new String[] {
            CODE_CARD_INSERTED, CODE_CARD_REMOVED, CODE_CARD_SWIPED,
            CODE_CONTACTLESS_FOUND, CODE_EMV_TIMEOUT, CODE_PASSWORD_TIMEOUT,
            CODE_KEY_ENTER, CODE_KEY_CANCEL, CODE_PBOC_OK, CODE_PBOC_ERR,
            CODE_QPBOC_OK, CODE_QPBOC_ERR, CODE_APDU_ENVELOPE_CONTACT,
            CODE_APDU_ENVELOPE_RF, CODE_CANCEL_SEARCH };

    /**
     * Besides setConnected, only startConnect sets it true, and only as its last setup step;
     * disconnect and failed setup clear it. It is volatile because sender threads poll it while
     * the connecting thread changes it.
     */
    private volatile boolean connected = false;

    private Context context;
    private BluetoothListener listener;

    private DiscoveryHelper discoveryHelper;

    /**
     * Socket, connection, reader and writer are created together in startConnect and released
     * together in disconnect, both under the instance lock.
     */
    private BluetoothSocket socket;
    private BluetoothConnection connection;
    private ConnectionReader reader;
    private SppWriter writer;
    /**
     * The framed hex string last passed to send. recv replays it as-is on each retry, so a resend
     * carries the same header and checksum.
     */
    private volatile String lastSent;

    /**
     * Static and shared by every sender. send() clears it so that a reply left over from an
     * earlier request is not mistaken for the answer to the next one. Volatile, because the reader
     * thread sets it while the sender polls.
     */
    private static volatile String lastResponse = null;

    /**
     * Extra attempts after the first: with 2, recv and sendFrameAndWait each try three times.
     */
    private int retryCount = 2;
    /**
     * Per-attempt wait in sendFrameAndWait and the recv timeout of the APDU exchanges. With the
     * defaults, a silent reader blocks a caller for about 3 x 3000 ms = 9 s.
     */
    private int timeoutMs = 3000;

    public static int Rssi;

    private BluetoothManager() {

    }

    /**
     * Holder idiom: the JVM builds INSTANCE when getInstance first touches this class, and class
     * initialisation runs once even across threads.
     */
    private static class SingletonHolder {
        private static final BluetoothManager INSTANCE = new BluetoothManager();
    }

    public static BluetoothManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    public BluetoothManager setBluetoothListener(BluetoothListener l) {
        this.listener = l;
        return this;
    }

    public BluetoothManager setContext(Context context) {
        // Keeps only the application context, so the long-lived singleton holds no reference to
        // the caller's activity or service.
        this.context = context.getApplicationContext();
        return this;
    }

    /**
     * Throws unless both setContext and setBluetoothListener ran; each call builds a new
     * DiscoveryHelper.
     */
    public BluetoothManager init() {
        if (this.context == null || this.listener == null) {
            throw new RuntimeException("BluetoothManager must set Context or BluetoothListener");
        }
        this.discoveryHelper = new DiscoveryHelper(this.context, this.listener);
        return this;
    }

    public BluetoothListener getBluetoothListener() {
        return listener;
    }

    public int getRetryCount() {
        return this.retryCount;
    }

    public void setRetryCount(int count) {
        this.retryCount = count;
    }

    protected void setConnected(boolean connected) {
        this.connected = connected;
    }

    /** Wraps data as 02 + length + data + XOR checksum and sends it */
    protected boolean sendFrame(String data) {
        // Refuses to frame anything until startConnect has finished, because writer and connected
        // are set last there.
        if (!isConnected() || writer == null)
            return false;
        // Spaces are stripped so callers may pass spaced hex; length then counts hex digits, so
        // length / 2 is the byte count.
        data = data.replaceAll(" ", "");
        int length = data.length();
        StringBuffer sb = new StringBuffer();
        sb.append("02");

        // tmp is the length field followed by the data; the checksum covers exactly tmp, and the
        // leading 02 stays outside it.
        String tmp = toHexByte(length / 2) + data;
        int lrc = 0;
        // Walks tmp two hex digits at a time: the first byte seeds lrc and each later byte is
        // XORed in, and the bound length + 4 takes in the data plus four digits of length field.
        // Example with length field 0002 and data 0102: 00^02^01^02 = 01, so the frame is 02 0002
        // 0102 01.
        for (int i = 0; i < length + 4; i += 2) {
            if (i == 0) {
                lrc = Integer.parseInt(tmp.substring(i, i + 2), 16);
            } else {
                int hex = Integer.parseInt(tmp.substring(i, i + 2), 16);
                lrc ^= hex;
            }
        }

        sb.append(tmp).append(toTwoDigitHex(lrc));
        // send also clears lastResponse and records the whole frame in lastSent for recv's
        // resends.
        return send(sb.toString());
    }

    /** Sends a frame and waits for the response, retrying up to retryCount times */
    protected String sendFrameAndWait(String data) {
        // retryCount + 1 attempts in all; each resends the same frame and waits up to timeoutMs in
        // 100 ms steps.
        for (int c = retryCount + 1; c > 0; c--) {
            if (!isConnected())
                return null;

            BluetoothManager.lastResponse = null;
            // The write result is not checked, so a refused write just shows up as a timeout for
            // this attempt.
            sendFrame(data);

            int time = 0;
            String response;
            while ((response = BluetoothManager.lastResponse) == null && time < timeoutMs) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                }
                time += 100;
            }

            if (response != null) {
                return response;
            }
        }

        // Returns whatever the slot holds now, usually null after every attempt timed out; with a
        // negative retryCount no attempt is made at all.
        return BluetoothManager.lastResponse;
    }

    /**
     * Replies equal to a known status code, or starting with a PBOC or QPBOC error code, go to the
     * listener on the main thread. Any other reply is stored for a waiting recv or
     * sendFrameAndWait. A solicited reply that happens to match a status code is therefore never
     * seen by the waiter. A status that arrives while disconnect runs is dropped.
     */
    protected void handleResponse(String response) {
        if (response == null)
            return;
        if (Arrays.asList(KNOWN_CODES).contains(response)
                || response.startsWith(CODE_PBOC_ERR) || response.startsWith(CODE_QPBOC_ERR)) {
            Message msg = Message.obtain();
            msg.what = MSG_WHAT_DATA;
            msg.obj = response;
            // Read once into a local, since disconnect may null the field from another thread
            // between the check and the post.
            MessageHandler handler = this.handler;
            if (handler != null)
                handler.sendMessage(msg);
        } else {
            BluetoothManager.lastResponse = response;
        }
    }

    MessageHandler handler;

    /**
     * For an unbonded device it only starts pairing and returns true once createBond accepts the
     * request, before the bond completes. A device already bonded or bonding triggers
     * listener.startedConnect instead. It opens no socket; that is startConnect's job.
     */
    public boolean bondDevice(BluetoothDevice device) {
        boolean result;
        if (device.getBondState() == BluetoothDevice.BOND_NONE) {
            result = BluetoothUtils.createBond(device);
            if (!result) {
                LogUtils.d(
                        TAG, "CreateBond failed!");
                return false;
            }
            LogUtils.d(TAG,
                    "CreateBond: " + device.getName() + " " + result);
        } else {
            if (listener != null)
                listener.startedConnect(device);
        }

        return true;
    }

    /**
     * Bound to the main looper in startConnect, so dispatchStatus and every OnBluetoothEmvListener
     * callback run on the UI thread; other what values are ignored.
     */
    class MessageHandler extends Handler {
        public MessageHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_WHAT_DATA:
                    String result = (String) msg.obj;
                    if (result != null) {
                        dispatchStatus(result);
                    }
                    break;
            }
        }
    }

    public OnBluetoothEmvListener emvListener;

    public void setEmvListener(OnBluetoothEmvListener listener) {
        this.emvListener = listener;
    }

    public OnBluetoothEmvListener getEmvListener() {
        return this.emvListener;
    }

    /**
     * Maps each status code to one listener call, or logs and drops it when no listener is set.
     * Exact codes are matched with equals and the PBOC and QPBOC error codes with startsWith, so
     * 5701 becomes QPBOC_ERR. The two APDU envelope codes are in KNOWN_CODES but match no branch,
     * so they end here with no callback.
     */
    private void dispatchStatus(String result) {
        if (emvListener == null) {
            Log.e(TAG,
                    "OnBluetoothEmvListener is null");
            return;
        }
        if (result.equals(CODE_CARD_INSERTED)) {
            emvListener.onCardDetect(CardDetectedEnum.INSERTED);
        } else if (result.equals(CODE_CARD_REMOVED)) {
            emvListener.onCardDetect(CardDetectedEnum.REMOVED);
        } else if (result.equals(CODE_CARD_SWIPED)) {
            emvListener.onCardDetect(CardDetectedEnum.SWIPED);
        } else if (result.equals(CODE_CONTACTLESS_FOUND)) {
            emvListener.onCardDetect(CardDetectedEnum.CONTACTLESS_FR);
        } else if (result.equals(CODE_PBOC_OK)) {
            emvListener.onEmvStatus(EmvStatusEnum.PBOC_OK);

        } else if (result.startsWith(CODE_PBOC_ERR)) {
            emvListener.onEmvStatus(EmvStatusEnum.PBOC_ERR);
        } else if (result.equals(CODE_KEY_CANCEL)) {
            emvListener.onKeyCancel();
        } else if (result.equals(CODE_KEY_ENTER)) {
            emvListener.onKeyEnter();
        } else if (result.equals(CODE_QPBOC_OK)) {
            emvListener.onEmvStatus(EmvStatusEnum.QPBOC_OK);
        } else if (result.startsWith(CODE_QPBOC_ERR)) {
            emvListener.onEmvStatus(EmvStatusEnum.QPBOC_ERR);
        } else if (result.equals(CODE_CANCEL_SEARCH)) {
            // Only a BLE-pay listener reacts: the driver's card search is cancelled and a
            // CancelSearchTask is queued on the shared single-thread executor. Other listeners get
            // no call for this code.
            if (emvListener instanceof OnBlePayEmvListener) {
                DriverManager.getInstance().getCardReadManager()
                        .cancelSearchCard();
                DriverManager.getInstance().getSingleThreadExecutor()
                        .execute(new CancelSearchTask(this));
            }
        } else if (result.equals(CODE_PASSWORD_TIMEOUT)) {
            emvListener.onEnterPasswordTimeout();
        } else if (result.equals(CODE_EMV_TIMEOUT)) {
            emvListener.onEmvTimeout();
        }
    }

    /**
     * 페어링 및 연결
     * @param device 장치
     * @return true 연결 성공 false 실패
     */
    public boolean connect(BluetoothDevice device) {
        // Takes the same lock as disconnect and startConnect. Discovery is stopped first because
        // an ongoing scan disturbs pairing and connecting; true means bonding started or the
        // device was already bonded, not that a link is open.
        synchronized (this) {
            stopDiscovery();
            return bondDevice(device);
        }
    }

    /**
     * Disconnect
     */
    public void disconnect() {
        synchronized (this) {
            // Nulled first so that statuses the reader still delivers are dropped rather than
            // posted while resources close.
            handler = null;
            try {
                // Each resource is closed in its own try, so one failure cannot skip the rest; the
                // order is reader, writer, socket, connection, and each field is nulled
                // afterwards.
                if (reader != null) {
                    reader.stop();
                }
            } catch (Exception e) {
            }
            reader = null;
            try {
                if (writer != null) {
                    writer.close();
                }
            } catch (Exception e) {
            }
            writer = null;
            try {
                if (socket != null) {
                    socket.close();
                }
            } catch (Exception e) {
            }
            socket = null;
            try {
                if (connection != null) {
                    connection.close();
                }
            } catch (Exception e) {
            }
            connection = null;
            // listener.disConnect fires only on a change from connected to disconnected, so
            // repeated calls, or a rollback of a setup that never connected, give no callback.
            if (connected == true) {
                connected = false;
                listener.disConnect();
            }
        }
    }

    /**
     * Start discovering nearby Bluetooth devices
     */
    public void discovery() {
        // prepare runs before startDiscovery on every call, and both need the discoveryHelper that
        // init built.
        this.discoveryHelper.prepare();
        this.discoveryHelper.startDiscovery();
    }

    /**
     * 데이터를 전송하다
     * @param data : 16진수
     * @return true: 전송 성공 false : 전송 실패
     */
    public boolean send(String data) {
        BluetoothManager.lastResponse = null;
        // Recorded even when the write is refused, so recv's next retry still resends this frame.
        lastSent = data;
        // A true result means the writer wrote the data to the link without an I/O error.
        if (isConnected() && writer != null) {
            return writer.write(data);
        } else {
            return false;
        }
    }

    /**
     * 데이터를 받다
     * @param timeout : timeout in milliseconds
     * @return response data
     */
    public String recv(int timeout) {
        // Unlike sendFrameAndWait, the first pass neither clears lastResponse nor sends, so a
        // reply that arrived between the caller's sendFrame and this call is returned at once.
        int time = 0;
        // retryCount + 1 passes, polling every 10 ms up to timeout; from the second pass on it
        // first resends lastSent, which also clears lastResponse.
        for (int c = retryCount; c >= 0; c--) {
            if (!isConnected())
                return null;

            if (c != retryCount) {
                send(lastSent);
            }

            time = 0;
            String response;
            while ((response = BluetoothManager.lastResponse) == null && time < timeout) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                }
                time += 10;
            }

            if (response != null) {
                return response;
            }

            LogUtils.e("Spp recv", "Time out, retry count = " + (c - 1));
        }

        return BluetoothManager.lastResponse;
    }

    /** Opens an RFCOMM connection to the device and starts reading and writing */
    public boolean startConnect(BluetoothDevice device) {
        // Holds the lock for the whole setup, so a disconnect or connect from another thread waits
        // until the link is up or rolled back.
        synchronized (this) {
            stopDiscovery();

            try {
                // A secure RFCOMM socket: the link to the bonded reader is authenticated and
                // encrypted.
                socket = device
                        .createRfcommSocketToServiceRecord(SPP_UUID);
                // Connecting and both streams go through this wrapper below, not the raw socket.
                connection = new RfcommConnection(socket);
            } catch (Exception e) {
                // Nothing is open yet, so this path returns without calling disconnect.
                connected = false;
                Log.e(TAG, "CreateRfcommSocket failed!", e);
                return false;
            }

            try {
                // Blocking call; on failure disconnect closes the half-built socket and
                // connection.
                connection.connect();
            } catch (IOException e) {
                connected = false;
                Log.e(TAG, "Connection failed", e);
                disconnect();
                return false;
            }

            try {
                // The handler exists before the reader starts, so status codes read at once can be
                // posted instead of being dropped by handleResponse.
                handler = new MessageHandler(Looper.getMainLooper());
                reader = new ConnectionReader(this, connection.inputStream());
                reader.start();

                // The writer is set after the reader starts, and connected is set last, so
                // sendFrame and send refuse to write until setup is complete.
                writer = new SppWriter(connection.outputStream());
                writer.open();

                // listener.connected fires only when this call turns connected from false to true;
                // a manager that is already connected gets the flag set again with no callback.
                if (listener != null && !connected) {
                    connected = true;
                    listener.connected(device);
                }

                connected = true;
            } catch (IOException e) {
                connected = false;
                Log.e(TAG, "Connection failed", e);
                disconnect();
                return false;
            }

            return true;
        }
    }

    /** Stop Discovery */
    public void stopDiscovery() {
        this.discoveryHelper.stopDiscovery();
    }

    /**
     * Asks the default adapter directly, so it also reports scans started outside this manager.
     */
    public boolean isDiscovering() {
        return BluetoothUtils.isDiscovering();
    }

    /** Disconnect and release all */
    public void close() {
        // Unlike disconnect, it also releases the DiscoveryHelper; the null check lets it run
        // before init.
        synchronized (this) {
            disconnect();
            if (discoveryHelper != null) {
                discoveryHelper.release();
            }
        }
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * Builds the length field for frames and APDU envelopes from a byte count, through
     * StringUtils.
     */
    private String toHexByte(int number) {
        return StringUtils.convertBytesToHex(StringUtils
                .intToBytes2Byte(number));
    }

    /**
     * Pads a one-digit hex value with a leading 0, e.g. 5 becomes 05; larger values keep all their
     * digits.
     */
    private String toTwoDigitHex(int number) {
        String hex = Integer.toHexString(number);
        return hex.length() == 1 ? "0" + hex : hex;
    }

    /**
     * Abstracts an APDU exchange with a Contact smart card.
     * @param apdu : command
     * @return data
     */
    public String icExchangeAPDU(String apdu) {
        // Sends the contact envelope: 0154, slot byte 00, length field and APDU. recv then waits
        // with its retry and resend rules.
        this.sendFrame(buildApduCommand(0, 0x00, apdu));
        String response = recv(timeoutMs);
        if (response != null) {
            int length = response.length() / 2;
            // A usable reply is longer than three bytes and starts with 00; its first three bytes
            // (six hex digits) are dropped. Example: 0001029000 gives 9000. Exactly three bytes,
            // another first byte or a timeout gives null.
            if (length > 3 && response.startsWith("00")) {
                return response.substring(6);
            }
        }
        return null;
    }

    /**
     * Abstracts an APDU exchange with a contactless smart card.
     * @param apdu : command
     * @return data
     */
    public String rfExchangeAPDU(String apdu) {
        // Same exchange inside the contactless envelope 5004, which carries no slot byte.
        this.sendFrame(buildApduCommand(1, 0x05, apdu));
        String response = recv(timeoutMs);
        if (response != null) {
            int length = response.length() / 2;
            if (length > 3 && response.startsWith("00")) {
                return response.substring(6);
            }
        }
        return null;
    }

    /**
     * Type 0 yields CONTACT code + two-digit slot + length + data, type 1 yields RF code + length
     * + data, and any other type yields an empty string.
     */
    private String buildApduCommand(int type, int slot, String data) {
        StringBuffer sb = new StringBuffer();
        String tmp = "";
        String hexLength = toHexByte(data.length() / 2);
        if (type == 0x00) {
            sb.append(CODE_APDU_ENVELOPE_CONTACT).append(toTwoDigitHex(slot));
            tmp = sb.append(hexLength).append(data).toString();
        } else if (type == 0x01) {
            sb.append(CODE_APDU_ENVELOPE_RF);
            tmp = sb.append(hexLength).append(data).toString();
        }
        return tmp;
    }
}
