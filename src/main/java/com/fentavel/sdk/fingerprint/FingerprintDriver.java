/*
 * Drives a fingerprint module through the JNI bridge by exchanging hex-encoded frames: ef01, a
 * four-byte address, a packet id, a two-byte length, the content, then a two-byte checksum. Query
 * methods such as queryStatus send on the caller's thread and return a Result. The others hand a
 * FingerprintCommandTask to the executor and report through the listener. transceive sends each
 * frame, reads the reply into a buffer sized by the receive mode, and passes it to handleResponse,
 * which branches on the first frame's opcode. A successful 0x71 reply triggers frameCount
 * image-packet requests, whose payloads collect in buffer until the last one completes the image.
 */
package com.fentavel.sdk.fingerprint;

import android.util.Log;

import com.fentavel.base.SmartPosJni;
import com.fentavel.sdk.DriverManager;
import com.fentavel.sdk.util.LogUtils;
import com.fentavel.sdk.util.PowerHelper;
import com.fentavel.sdk.util.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

/**
 * lastValue, lastCount, packetCount and buffer carry state from one command to the next, written
 * by whichever thread runs transceive.
 */
class FingerprintDriver {
    private final static String TAG = "Fingerprint";
    private static FingerprintDriver instance;
    /**
     * Taken from DriverManager once; every asynchronous command batch runs on it.
     */
    private final ExecutorService executor;
    //拼接接收到的图像数据包
    private final StringBuffer buffer;
    /**
     * Receive timeout for each reply, converted to milliseconds in transceive.
     */
    private int timeoutSeconds = 3;
    private FingerprintListener listener;
    //图像数据包数量
    private int frameCount = 40;
    /**
     * Packets handled since the last startEnrollment.
     */
    private int packetCount = 0;
    /**
     * Written from outgoing 0x73 and 0x74 frames and from 0x65, 0x75 and 0x7C replies, then
     * reported as arg1 or as progress.
     */
    private int lastValue = 0;
    /**
     * Taken from the startPage byte of the 0x73 frame; the 0x73 reply reports 3 minus this value.
     */
    private int lastCount = 0;
    private static SmartPosJni jni;

    private FingerprintDriver() {
        executor = DriverManager.getInstance().getSingleThreadExecutor();
        buffer = new StringBuffer();
    }

    protected static FingerprintDriver getInstance(SmartPosJni tempJni) {
        if (instance == null) {
            synchronized (FingerprintDriver.class) {
                if (instance == null) {
                    // jni is set only when the instance is first created; a bridge passed on any
                    // later call is ignored.
                    jni = tempJni;
                    instance = new FingerprintDriver();
                }
            }
        }
        return instance;
    }

    /**
     * close fingerprint device
     *
     * @return result code
     */
    int closeDevice() {
        return jni.sdkFingerClose();
    }

    /**
     * Clears the listener whatever is passed; the argument is not compared with the current
     * listener.
     */
    protected void clearListener(FingerprintListener listener) {
        this.listener = null;
    }

    /**
     * 发送0x62指令，结果通过onGetImageISOFeature返回
     */
    protected void sendDeleteCommand(int index) {
        // For index 2 the content is "620a" and the frame is ef01ffffffff010004620a0071. The
        // length 4 covers two content bytes and two checksum bytes, and the checksum is
        // 01+00+04+62+0a = 0x71.
        String cmd = wrapCommand(toHexByte(98) + toHexByte(index * 5));
        // Receive mode -1 gives a 500-byte buffer trimmed to the reply frame, whose content
        // handleResponse passes on as the feature bytes.
        submitCommands(new String[]{cmd}, -1);
    }

    /**
     * 发送0x77指令
     */
    protected Result sendMatchCommand(int len, int moduleId) {
        String checkImg = wrapCommand(toHexByte(119) + toHexByte(len) + "00" + toHexByte(moduleId));
        // Sent on the caller's thread; the Result carries only the status byte.
        return sendCommands(new String[]{checkImg});
    }

    /**
     * 发送0x71指令，成功后读取图像数据包
     */
    protected void sendCharGenCommand(int bufferId) {
        String cmd = wrapCommand(toHexByte(113) + "00" + toHexByte(bufferId * 5));
        // On status 0, handleResponse starts the image-packet requests; otherwise
        // onGetImageComplete gets the error with no image.
        submitCommands(new String[]{cmd});
    }

    /**
     * 发送0x76指令并返回结果
     */
    protected Result queryStatus() {
        // The Result's arg1 is the first data word of the reply.
        String cmd = wrapCommand(toHexByte(118));
        return sendCommands(new String[]{cmd});
    }

    /**
     * 发送0x7C指令及特征数据
     */
    protected void sendIsoFeature(byte[] template) {
        // A null template throws on the caller's thread before anything is queued.
        if (template == null) throw new RuntimeException("Error feature data");
        String getISOImageFeatureCommand = wrapCommand(toHexByte(124));
        // The template goes out as a second frame of its own, and only the reply to that frame is
        // parsed.
        String requestImageISOFeatureCommand = wrapCommand(StringUtils.convertBytesToHex(template));
        submitCommands(new String[]{getISOImageFeatureCommand, requestImageISOFeatureCommand});
    }


    /**
     * 发送0x72指令，结果通过onGetImageFeature返回
     */
    protected void sendStoreTemplate(int len) {
        String cmd = wrapCommand(toHexByte(114) + toHexByte(len * 5));
        // Uses the same receive mode as sendDeleteCommand; the returned content reaches
        // onGetImageFeature.
        submitCommands(new String[]{cmd}, -1);
    }

    /**
     * 发送0x78指令并返回状态
     */
    protected Result queryCaptureStatus() {
        String cmd = wrapCommand(toHexByte(120));
        return sendCommands(new String[]{cmd});
    }

    /**
     * 采集指纹图像，结果中包含置位的状态位
     */
    protected Result sendGetImage() {
        // Content 1e00; the reply's payload bytes become a list of set-bit positions in the
        // Result.
        String cmd = wrapCommand(toHexByte(30) + "00");
        return sendCommands(new String[]{cmd});
    }

    /**
     * 发送0x64指令及特征数据
     */
    protected void sendCharFile1(byte[] template) {
        if (template == null) throw new RuntimeException("Error feature data");
        String downCharFile_1 = wrapCommand(toHexByte(100));
        String requestFeatureCharFile_1 = wrapCommand(StringUtils.convertBytesToHex(template));
        // Receive mode 0 reads each reply into a 20-byte buffer; the first data word of the
        // template frame's reply becomes arg2 of the listener result, with arg1 of -1.
        submitCommands(new String[]{downCharFile_1, requestFeatureCharFile_1}, 0);
    }

    protected void sendCharFile2(byte[] template) {
        if (template == null) throw new RuntimeException("Error feature data");
        String downCharFile_2 = wrapCommand(toHexByte(101));
        String requestFeatureCharFile_2 = wrapCommand(StringUtils.convertBytesToHex(template));
        // Same as sendCharFile1 but with opcode 0x65, so arg1 is the reply's first data word and
        // arg2 its second.
        submitCommands(new String[]{downCharFile_2, requestFeatureCharFile_2}, 0);
    }

    /**
     * 发送0x75指令
     */
    protected void sendMergeCommand(int len) {
        String cmd = wrapCommand(toHexByte(117) + toHexByte(len * 5));
        // The reply sets lastValue to its first data word.
        submitCommands(new String[]{cmd});
    }

    /**
     * 发送0x74指令，载入指定缓冲区
     */
    protected void sendLoadCommand(int charbuffA, int charbuffB) {
        // transceive copies charbuffA into lastValue as this frame is sent, and the reply reports
        // it back as arg1.
        String cmd = wrapCommand(toHexByte(116) + toHexByte(charbuffA) + toHexByte(charbuffB * 5));
        submitCommands(new String[]{cmd});
    }

    /**
     * 发送安全等级
     */
    protected Result sendSecurityLevel(int i) {
        String cmd = wrapCommand(toHexByte(121) + "00" + toHexByte(i));
        return sendCommands(new String[]{cmd});
    }

    /**
     * 发送0x73指令，进度通过onEnrollmentProgress返回
     */
    protected void sendSearchCommand(int len, int startPage, int templateLen) {
        // transceive records len as lastValue and startPage as lastCount from this frame; progress
        // then reports len, 3 - startPage and the status.
        String checkImg = wrapCommand(toHexByte(115) + toHexByte(templateLen * 5) + toHexByte(startPage) + toHexByte(len));
        submitCommands(new String[]{checkImg});
    }

    protected void setListener(FingerprintListener listener) {
        this.listener = listener;
    }

    /**
     * @param status 状态，0表示成功，其它值表示错误
     */
    protected void notifyImageComplete(int status, byte[] templateBytes) {
        if (listener != null) {
            listener.onGetImageComplete(status, templateBytes);
        }
    }

    protected void notifyImageFeature(int status, byte[] templateBytes) {
        if (listener != null) {
            listener.onGetImageFeature(status, templateBytes);
        }
    }

    protected void notifyImageISOFeature(int status, byte[] templateBytes) {
        if (listener != null) {
            listener.onGetImageISOFeature(status, templateBytes);
        }
    }

    private void notifyEnrollmentProgress(int num, int repeat, int err) {
        if (listener != null) {
            listener.onEnrollmentProgress(num, repeat, err);
        }
    }

    protected void notifyResult(Result result) {
        if (listener != null) {
            // Status 0 goes to onAuthenticationSucceeded with arg1 and arg2; any other status goes
            // to onAuthenticationFailed.
            if (result.error == 0) {
                listener.onAuthenticationSucceeded(result.arg1, result.arg2);
            } else {
                listener.onAuthenticationFailed(result.error);
            }
        }
    }

    int openDevice() {
        // Opens through an explicit device node when PowerHelper.isZ91() is true, otherwise
        // through the default open call.
        if (PowerHelper.isZ91()) {
            return jni.sdkFingerOpenNew("/dev/arafp0");
        } else {
            return jni.sdkFingerOpen();
        }
    }


    /**
     * @param template fingerprint template data
     */
    protected void sendTemplate(byte[] template) {
        if (template == null) throw new RuntimeException("Error feature data");
        String sendTemplate = wrapCommand(toHexByte(123));//模板: 0x7b
        String requestTemplate = wrapCommand(StringUtils.convertBytesToHex(template));
        submitCommands(new String[]{sendTemplate, requestTemplate});
    }

    /**
     * @param index value to format
     * @return value as a two-digit hex byte
     */
    private String toHexByte(int index) {
        String commandNum;
        // Pads only values below 16, so 0..255 give two digits: 10 gives "0a" and 115 gives "73".
        if (index < 16) {
            commandNum = "0" + Integer.toHexString(index);

        } else {
            commandNum = Integer.toHexString(index);

        }
        return commandNum;
    }

    /**
     * @param num length
     * @return value as four hex digits
     */
    private String toHex4(int num) {
        String commandNum = Integer.toHexString(num);
        int length = commandNum.length();
        StringBuilder builder = new StringBuilder();
        // A longer hex string keeps its first four digits, so 0x12345 gives "1234"; a shorter one
        // is left-padded, so 3 gives "0003".
        if (length > 4) {
            return commandNum.substring(0, 4);
        } else {
            for (int i = 0; i < 4 - length; i++) {
                builder.append("0");
            }
            builder.append(commandNum);
        }
        return builder.toString();
    }

    /**
     * Adds every byte of the pid, length and content hex and writes the sum in hex, left-padded to
     * four digits. For queryStatus, 01+00+03+76 = 0x7a gives "007a".
     */
    private String checksum(String code, String length, String content) {
        String target = code + length + content;
        int value = 0;
        // Steps two characters at a time, so the joined input must have an even length.
        for (int i = 0; i < target.length(); i = i + 2) {
            String item = target.substring(i, i + 2);
            value += Integer.parseInt(item, 16);
        }
        String str = Integer.toHexString(value);
        int valueLen = str.length();
        StringBuilder res = new StringBuilder();
        for (int i = 0; i < 4 - valueLen; i++) {
            res.append("0");
        }
        res.append(str);

        return res.toString();
    }

    private String extractPayload(String data) {
        // The length field at characters 14..17 counts the content plus two checksum bytes;
        // subtracting 3 also drops the status byte, leaving the data after the status. A length of
        // 5 gives four hex characters starting at character 20.
        if (data != null && data.length() > 22) {
            String length = data.substring(14, 18);
            String command = data.substring(20, 20 + (Integer.parseInt(length, 16) - 3) * 2);
            return command;
        }
        return null;
    }

    /**
     * @return the payload if the checksum matches, otherwise an empty string
     */
    private String extractVerifiedPayload(String data) {
        // Content here starts at the status byte (character 18) and is checked against the last
        // four characters; a mismatch or a short reply gives "".
        if (data != null && data.length() > 22) {
            String tail = data.substring(data.length() - 4);
            String code = data.substring(12, 14);
            String length = data.substring(14, 18);
            String command = data.substring(18, 18 + (Integer.parseInt(length, 16) - 2) * 2);
            if (tail.equalsIgnoreCase(checksum(code, length, command))) {
                return command;
            }
        }
        return "";
    }

    private int frameLength(byte[] data) {
        String response = StringUtils.convertBytesToHex(data);
        int len = 0;
        // Uses the last frame header in the reply. The length value, plus its own two bytes and
        // the bytes before it, gives the frame's total size: a header at 0 with length 3 gives 7 +
        // 2 + 3 = 12 bytes. With no header it returns 0.
        if (response.contains("ef01ffffffff")) {
            int index = response.lastIndexOf("ef01ffffffff");
            String length = response.substring(index + 14, index + 18);
            len = (index + 14) / 2 + 2 + Integer.parseInt(length, 16);
        }
        return len;
    }

    private String extractVerifiedPayloadWithType(String data) {
        if (data != null && data.length() > 22) {
            String tail = data.substring(data.length() - 4);
            String code = data.substring(12, 14);
            String length = data.substring(14, 18);
            String command = data.substring(18, 18 + (Integer.parseInt(length, 16) - 2) * 2);
            if (tail.equalsIgnoreCase(checksum(code, length, command))) {
                // Returns the packet id followed by the content, once the checksum matches.
                return code + command;
            }
        }
        return "";
    }

    private String wrapCommand(String data) {
        // Every command frame uses packet id 01 and address ffffffff.
        return buildDefaultFrame("01", data);
    }

    private String buildDefaultFrame(String pid, String packet) {
        return buildFrame("ffffffff", pid, packet);
    }

    private String extractData(String data) {
        if (data.contains("ef01ffffffff")) {
            int index = data.lastIndexOf("ef01ffffffff");
            // Takes the content of the last frame, from its status byte up to the checksum at the
            // end of the string.
            return data.substring(index + 18, data.length() - 4);
        }
        return null;
    }

    /**
     * @return frame in the format
     * HEAD 2 bytes
     * ADDRESS 4 bytes
     * PID 1 byte
     * LENGTH 2 bytes (content plus checksum)
     * PACKET CONTENT
     * CHECKSUM 2 bytes
     */
    private String buildFrame(String address, String pid, String packet) {
        StringBuffer frame = new StringBuffer();
        frame.append("ef01");//头部2字节
        frame.append(address);//地址4字节
        frame.append(pid);//包类型1字节
        int length = packet.length() / 2;
        String len = toHex4(length + 2);//校验和占两个字节
        frame.append(len);//包长度2字节
        frame.append(packet);//包内容
        // The checksum covers the pid, length and content but not the header or the address.
        String checksum = checksum(pid, len, packet);
        frame.append(checksum);//校验和两字节
        return frame.toString();
    }

    /**
     * @param len commands array
     */
    private void submitCommands(String[] len) {
        submitCommands(len, 0);
    }

    /**
     * @param cmds       Commands array
     * @param recvMethod Receive mode:
     *                   1: image data packets, 2350-byte buffer
     *                   0: 20-byte buffer
     *                   other: 500-byte buffer, trimmed to the reply frame
     */
    private void submitCommands(String[] cmds, int recvMethod) {
        // The caller returns at once and the Result from transceive is dropped, so outcomes arrive
        // only through the listener.
        executor.execute(new FingerprintCommandTask(this, cmds, recvMethod));
    }

    protected void clearListener() {
        listener = null;
    }

    protected void setTimeoutSeconds(int timeout) {
        timeoutSeconds = timeout;
    }

    private Result sendCommands(String[] cmds) {
        return sendCommands(cmds, 0);
    }

    /**
     * Runs transceive on the calling thread and blocks for up to timeoutSeconds per reply.
     */
    private Result sendCommands(String[] cmds, int recvMethod) {
        return transceive(cmds, recvMethod);
    }

    /**
     * Send data
     *
     * @param command 命令
     * @param len     接收方式，决定接收缓冲区大小
     */
    final Result transceive(String[] command, int len) {
        // Returned with error 25 when an exception stops the loop before handleResponse runs.
        Result result = new Result(25, (byte[]) null);
        StringBuffer dataBuffer = new StringBuffer();
        byte[] recv;
        int sum = 0;
        int iRet;
        try {
            // Mode 1 is used for image packets, mode 0 for short replies, and any other value for
            // replies that are trimmed below.
            if (len == 1) {
                recv = new byte[2350];
            } else if (len == 0) {
                recv = new byte[20];
            } else {
                recv = new byte[500];
            }
            byte cmd = 0;
            for (String cmdStr : command) {
                sum++;
                LogUtils.d(TAG, "Fingerprint send cmd => " + cmdStr);
                byte[] sendCmds = StringUtils.convertHexToBytes(cmdStr);
                // The opcode comes from the first frame only, at byte 9, after 2 header, 4
                // address, 1 pid and 2 length bytes. A 0x73 frame holds opcode, templateLen*5,
                // startPage and len, so lastValue becomes len and lastCount becomes startPage; a
                // 0x74 frame gives lastValue = charbuffA.
                if (sum == 1) {
                    cmd = sendCmds[9];
                    if (cmd == 115) {
                        lastValue = sendCmds[12];
                        lastCount = sendCmds[11];
                    }
                    if (cmd == 116) {
                        lastValue = sendCmds[10];
                    }
                }

                iRet = sendRaw(sendCmds, sendCmds.length);
                LogUtils.d(TAG, "Fingerprint send iRet = " + iRet);
                // Cleared before each reply, so handleResponse sees only the reply to the latest
                // frame.
                dataBuffer.setLength(0);
                iRet = recvRaw(recv, recv.length, timeoutSeconds * 1000);
                LogUtils.d(TAG, "Fingerprint recv iRet[" + sum + "] = " + iRet);
                LogUtils.d(TAG, "Fingerprint recv <= " + StringUtils.convertBytesToHex(recv));
                // A reply of 0 or fewer bytes leaves dataBuffer empty; parseStatus then yields
                // iRet if it is negative, else 1.
                if (iRet > 0) {
                    int bytesLen = recv.length;
                    // Only the 500-byte mode is trimmed; the 20- and 2350-byte buffers are copied
                    // whole.
                    if (bytesLen == 500)
                        bytesLen = frameLength(recv);//截取到应答帧末尾
                    byte[] temp = new byte[bytesLen];
                    System.arraycopy(recv, 0, temp, 0, bytesLen);
                    dataBuffer.append(StringUtils.convertBytesToHex(temp));
                }
                // Image packets (cmd 0x0A) are handled after every reply, so each packet reaches
                // buffer. Other batches are handled only after their last frame, such as the
                // template frame of sendTemplate.
                if (cmd == 0x0A || sum == command.length) {
                    result = handleResponse(iRet, cmd, dataBuffer.toString());
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.e(TAG, "Send data fail: " + ex.getMessage());
            // An image upload that fails ends with an error to the listener.
            if (len == 1) notifyImageComplete(result.error, (byte[]) null);
        }

        return result;
    }

    private Result handleResponse(int iRet, byte cmd, String data) {
        // error starts as iRet; an opcode with no case returns Result(25) and makes no listener
        // call.
        int error = iRet;
        Result result = new Result(25);
        ArrayList<String> statusList = new ArrayList<>();
        byte[] template = new byte[0];
        switch (cmd) {

            case 0x76: //返回第一个数据字
                error = parseStatus(iRet, data);
                result = new Result(error, parseFirstWord(data), -1, template);
                break;

            case 0x64:
            case 0x7B:
                error = parseStatus(iRet, data);
                result = new Result(error, -1, parseReturnValue(data), template);
                notifyResult(result);
                break;
            case 0x71:  //成功后读取图像数据包
                error = parseStatus(iRet, data);
                if (error == 0) {
                    startEnrollment();
                } else {
                    notifyImageComplete(error, (byte[]) null);
                }
                result = new Result(error);
                break;
            case 0x65:
            case 0x75:
            case 0x7C:
                error = parseStatus(iRet, data);
                // A short reply sets lastValue to -1.
                lastValue = parseDataLength(data);
                result = new Result(error, lastValue, parseSecondWord(data), template);
                notifyResult(result);
                break;
            case 0x62:
                error = parseStatus(iRet, data);
                // The content from the status byte on, as bytes, goes both into the Result and to
                // the listener.
                byte[] image = StringUtils.convertHexToBytes(extractData(data));
                result = new Result(error, image);
                notifyImageISOFeature(error, image);
                break;
            case 0x72:
                error = parseStatus(iRet, data);
                image = StringUtils.convertHexToBytes(extractData(data));
                result = new Result(error, image);
                notifyImageFeature(error, image);
                break;
            case 0x0A: //图像数据包
                packetCount++;
                // Takes 2304 payload bytes per packet. A shorter reply throws, and transceive
                // catches it and reports the failed upload.
                String properData = data.substring(18, 4626);
                LogUtils.d(TAG, "fpCount: " + packetCount);
                // With frameCount 40, the last packet leaves 40 × 2304 = 92160 bytes in buffer,
                // which go to onGetImageComplete with status 0. Earlier packets only append and
                // return Result(25).
                if (packetCount == frameCount) {
                    buffer.append(properData);
                    image = StringUtils.convertHexToBytes(buffer.toString());
                    result = new Result(0, image);
                    notifyImageComplete(0, image);
                } else {
                    buffer.append(properData);
                }
                break;
            case 0x1E:  //发图像
                error = parseStatus(iRet, data);
                List<Integer> values = parseSetBits(data);
                result = new Result(error, values);
                break;

            case 0x73://指纹注册进度
                error = parseStatus(iRet, data);
                // arg2 is 3 minus the startPage byte of the sent frame; for example, startPage 1
                // gives 2.
                result = new Result(error, lastValue, 3 - lastCount, template);
                notifyEnrollmentProgress(lastValue, 3 - lastCount, error);
                break;

            case 0x74://载入指定的缓冲区模板内容
                error = parseStatus(iRet, data);
                result = new Result(error, lastValue, parseReturnValue(data), template);
                notifyResult(result);
                break;

            case 0x77:
            case 0x78:
            case 0x79:
                error = parseStatus(iRet, data);
                // These opcodes report only the status byte and never call the listener.
                result = new Result(error);
                break;
            default:
                break;
        }

        return result;
    }

    private void startEnrollment() {
        // Reset before requesting, so a new upload never appends to an earlier image.
        buffer.setLength(0);
        packetCount = 0;
        // Request i has the content "0a04" plus i as a hex byte, so 40 packets run from "0a0400"
        // through "0a0427".
        String[] cmds = new String[frameCount];
        for (int i = 0; i < frameCount; i++) {
            cmds[i] = buildCommand(toHexByte(i));
        }
        // Mode 1 gives each reply a 2350-byte buffer; the batch is handed to the executor rather
        // than sent inline.
        submitCommands(cmds, 1);
    }

    private int parseStatus(int ret, String data) {
        // A negative transport code passes through unchanged and a reply of 22 characters or fewer
        // gives 1; otherwise the status byte at characters 18..19 is returned.
        if (ret < 0) {
            return ret;
        }
        if (data != null && data.length() > 22) {
            return Integer.parseInt(data.substring(18, 20), 16);
        }
        return 1;
    }

    /**
     * Returns the first data word of the reply, or 0
     */
    private int parseFirstWord(String data) {
        if (data != null && data.length() > 22) {
            return Integer.parseInt(data.substring(20, 24), 16);
        }
        return 0;
    }

    /**
     * Returns the second data word of the reply, or 0
     */
    private int parseSecondWord(String data) {
        if (data != null && data.length() > 22) {
            return Integer.parseInt(data.substring(24, 28), 16);
        }
        return 0;
    }

    /**
     * Returns the first data word of the reply, or -1
     */
    private int parseDataLength(String data) {
        if (data != null && data.length() > 22) {
            return Integer.parseInt(data.substring(20, 24), 16);
        }
        return -1;
    }

    /**
     * Returns the first data word of the reply if it is long enough, or 0
     */
    private int parseReturnValue(String data) {
        // Needs more than 24 characters, one more than parseFirstWord's test, before reading the
        // same word.
        if (data != null && data.length() > 24) {
            return Integer.parseInt(data.substring(20, 24), 16);
        }
        return 0;
    }

    /**
     * Lists set-bit positions, low bit first, as 8 * byteIndex + bit. For example, 0x05 at index 1
     * gives 8 and 10.
     */
    private List<Integer> parseSetBits(String result) {
        List<Integer> values = new ArrayList<>();
        String param = extractPayload(result);
        byte[] data = StringUtils.convertHexToBytes(param);
        if (data == null) return values;
        for (int i = 0, length = data.length; i < length; i++) {
            for (int j = 0; j < 8; j++) {
                // >> sign-extends the byte, but only bits 0..7 are tested, so bytes above 0x7f
                // give the same positions.
                int value = data[i] >> j & 1;
                if (value == 1) {
                    values.add(8 * i + j);
                }
            }
        }
        return values;
    }

    private String buildCommand(String subCommand) {
        // The packet index follows sub-command 04 under opcode 0x0A.
        return wrapCommand(toHexByte(0x0A) + "04" + subCommand);
    }

    private String buildUploadImageCommand() {
        // Content 0a02: sub-command 02 under opcode 0x0A.
        String command = wrapCommand(toHexByte(0x0A) + "02");
        LogUtils.d(TAG, "mPosFingerprintUploadImg:" + command);
        return command;
    }

    /**
     * Returns the native send result, which transceive logs but does not act on.
     */
    int sendRaw(byte[] cmds, int cmdLen) {//发送数据
        return jni.sdkFingerSend(cmds, cmdLen);
    }

    /**
     * Returns the native receive result, which transceive treats as a byte count when it is
     * positive.
     */
    int recvRaw(byte[] recv, int recvLen, int timeoutMs) {//接收数据
        return jni.sdkFingerRecv(recv, recvLen, timeoutMs);
    }
}
