package com.fentavel.sdk.pin.pinpad;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import com.fentavel.base.SmartPosJni;
import com.fentavel.sdk.card.CardSlotNoEnum;
import com.fentavel.sdk.pin.MagEncryptTypeEnum;
import com.fentavel.sdk.pin.PinAlgorithmMode;
import com.fentavel.sdk.pin.PinAlgorithmModeEnum;
import com.fentavel.sdk.pin.PinEncryptTypeEnum;
import com.fentavel.sdk.pin.PinMacTypeEnum;
import com.fentavel.sdk.pin.PinWorkKeyTypeEnum;
import com.fentavel.sdk.util.MessageDigestUtils;
import com.fentavel.sdk.util.StringUtils;

import java.util.Arrays;
import java.util.Locale;

/**
 * Singleton front end for the PIN pad. Its static fields (jni, titles, keyboard mode, custom view)
 * are shared by every caller, and the instance fields hold the settings of the entry session
 * started last.
 */
public class PinPadManager {

    protected static PinPadManager instance = null;
    static SmartPosJni jni;
    protected byte maxPinLength; //密码数字数量大值，取值范围：4-12
    protected byte minPinLength; //密码数字数量小值，取值范围：4-12
    protected byte inputFlag; //是否可无密码直接按确认键退出
    protected static String inputPinTitle = "ENTER PIN:"; //联机密码UI标题
    protected static String inputOffPinTitle = "ENTER OFFLINE PIN:"; //脱机密码UI标题
    protected byte[] randomNumbers; //输入按键随机码
    protected int timeout; //输入密码超时时间
    protected OnPinPadInputListener listener; //回调接口
    protected static PinKeyboardViewModeEnum keyBoardViewMode = PinKeyboardViewModeEnum.DEFAULT;//键盘模式
    protected static EditText editTextView = null; //自定义键盘View(自定义模式下使用)
    protected boolean isOfflinePin = false; //是否脱机密码
    String cardNumber; //卡号(联机密码使用)
    byte pinKeyIndex; //pinkey索引(联机密码使用)
    PinAlgorithmMode algorithmMode;//pin算法模式(联机密码使用)
    protected PinCallback callback; //密码确认键回调

    static {
        // Locale.CHINA.getLanguage() is "zh", so any default locale whose string contains "zh"
        // gets the Chinese titles. This runs once at class load, so a later locale change has no
        // effect until setInputPinTitle or setInputOffPinTitle is called.
        if (Locale.getDefault().toString().contains(Locale.CHINA.getLanguage())) {
            inputPinTitle = "请输入密码(无密码按确认键):";
            inputOffPinTitle = "请输入脱机密码(无密码按确认键):";
        }
    }

    private PinPadManager() {
    }

    /**
     * PinPadManager instantiation
     *
     * @param jni the SmartPosJni class
     * @return the PinPadManager
     * @see SmartPosJni
     */
    public static PinPadManager getInstance(SmartPosJni jni) {
        // Assigned on every call, even when the instance already exists, so the last caller's
        // SmartPosJni is the one used by all later operations and callbacks.
        PinPadManager.jni = jni;
        if (instance == null) {
            synchronized (PinPadManager.class) {
                if (instance == null) {
                    instance = new PinPadManager();
                }
            }
        }
        return instance;
    }

    /**
     * Cancel enter the PIN press button
     *
     * @return
     */
    public int cancelInputPin() {
        return jni.sdkPadInputCancel();
    }

    /**
     * Close enter the PIN press button
     *
     * @return
     */
    public int closeInputPin() {
        return jni.sdkPadClose();
    }

    /**
     * Able to accept multiple times enter a PIN number
     *
     * @param minLen  the length of the PIN input allowed
     * @param maxLen  the length of the PIN input allowed
     * @param timeout the timeout
     * @param flag    1 can press the confirm button no password direct out, 0 cannot press the confirm button no password directly out
     * @return
     */
    public int startInputPin(byte minLen, byte maxLen, int timeout, boolean flag) {
        // Only the lower bound of minLen and the upper bound of maxLen are clamped. For example,
        // (2, 15) becomes (4, 12), but a minLen above 12 or a maxLen below 4 reaches the native
        // layer unchanged.
        if (minLen < 4) {
            minLen = 4;
        }
        if (maxLen > 12) {
            maxLen = 12;
        }
        return jni.sdkPadInputPin(minLen, maxLen, timeout, flag ? (byte) 0x01 : (byte) 0x00);
    }

    /**
     * Calling PED open key ready to receive user input PIN state
     *
     * @param cardNumber          the card number
     * @param pinKeyIndex         the pinkey index
     * @param algorithmMode       use algorithm mode
     * @param inputPinTimeOut     the timeout for entering PIN,seconds
     * @param pinBlock            output param Output the encrypted PIN block
     * @return the code
     */
    public int getPinBlock(String cardNumber, byte pinKeyIndex, PinAlgorithmMode algorithmMode, int inputPinTimeOut, byte[] pinBlock) {
        // The native side receives the string as NUL-terminated bytes. The extra zeroed slot
        // provides the terminator, so "1234" becomes 5 bytes. getBytes() uses the platform default
        // charset.
        byte[] bytes = cardNumber.getBytes();
        byte[] cardNumberBytes = new byte[bytes.length + 1];
        System.arraycopy(bytes, 0, cardNumberBytes, 0, bytes.length);
        // The timeout is given in seconds and converted to milliseconds here, so 60 becomes 60000.
        return jni.sdkPedInputPin(pinKeyIndex, cardNumberBytes, algorithmMode.getModeType(), inputPinTimeOut * 1000, pinBlock);
    }

    /**
     * Calling PED open key ready to receive user input PIN state
     *
     * @param context       the context
     * @param minLen        the length of the PIN input allowed，取值范围：4-12
     * @param maxLen        the length of the PIN input allowed，取值范围：4-12
     * @param timeout       the timeouts
     * @param inputFlag     true:必须点击确认按键退出,false:运行直接退出
     * @param isFullScreen  true:全屏显示界面，强制隐藏系统状态键,false:小窗显示界面
     * @param listener      the OnPinPadInputListener
     */
    public void inputOfflinePin(Context context, byte minLen, byte maxLen, int timeout, boolean inputFlag,
                                boolean isFullScreen, OnPinPadInputListener listener) {
        // Offline entry never calls sdkPadInputPin or sdkPadShowPINRandNum. The keypad order is
        // set locally instead of being fetched from the device.
        isOfflinePin = true;
        if (minLen < 4) {
            minLen = 4;
        }
        if (maxLen > 12) {
            maxLen = 12;
        }
        this.maxPinLength = maxLen;
        this.minPinLength = minLen;
        this.inputFlag = inputFlag ? (byte) 1 : (byte) 0;
        this.timeout = timeout;
        this.listener = listener;
        // The key map has 11 slots. Slots 0-8 hold digits 1-9, slot 9 holds 0, and slot 10 stays
        // 0.
        randomNumbers = new byte[11];
        try {
            for (int i = 0; i < 9; i++) {
                randomNumbers[i] = (byte) (i + 1);
            }
            randomNumbers[9] = 0;
            Intent intent = new Intent(context, PinPadPasswordActivity.class);
            // Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a
            // non-Activity context such as an Application or Service.
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent.putExtra("DISABLE_SYSTEM_BARS", isFullScreen));
            callback = new OfflinePinCallback(this);
        } catch (Exception e) {
            // Any failure is reported as -1517. The custom keyboard mode and view are reset, so
            // they apply to one session only and must be set again before the next input call.
            this.listener.onError(-1517);
            keyBoardViewMode = PinKeyboardViewModeEnum.DEFAULT;
            editTextView = null;
            e.printStackTrace();
        }
    }

    /**
     * The external program display screen open key ready to receive user input PIN state
     *
     * @param context   the context
     * @param minLen    the length of the PIN input allowed，取值范围：4-12
     * @param maxLen    the length of the PIN input allowed，取值范围：4-12
     * @param timeout   the timeout
     * @param inputFlag true:必须点击确认按键退出,false:运行直接退出
     * @param listener  the result for the OnPinPadInputListener
     */
    public void inputOfflinePin(Context context, byte minLen, byte maxLen, int timeout, boolean inputFlag, OnPinPadInputListener listener) {
        inputOfflinePin(context, minLen, maxLen, timeout, inputFlag, true, listener);
    }

    /**
     * The external program display screen open key ready to receive user input PIN state
     *
     * @param context         the context
     * @param minLen          the length of the PIN input allowed，取值范围：4-12
     * @param maxLen          the length of the PIN input allowed，取值范围：4-12
     * @param timeout         the timeout, in seconds
     * @param inputFlag       true:必须点击确认按键退出,false:运行直接退出
     * @param isFullScreen   true:全屏显示界面，强制隐藏系统状态键,false:小窗显示界面
     * @param cardNumber      card number
     * @param pinKeyIndex     pinkey index
     * @param algorithmMode   use algorithm mode
     * @param listener        the result for the OnPinPadInputListener
     */
    public void inputOnlinePin(Context context, byte minLen, byte maxLen, int timeout, boolean inputFlag, boolean isFullScreen,
                               String cardNumber, byte pinKeyIndex, PinAlgorithmMode algorithmMode, OnPinPadInputListener listener) {
        // Step order matters here. The native PIN input must be opened first, then the randomised
        // key map is fetched into randomNumbers, and only then is the UI launched. A nonzero code
        // from either native call ends the session before any screen is shown.
        isOfflinePin = false;
        if (minLen < 4) {
            minLen = 4;
        }
        if (maxLen > 12) {
            maxLen = 12;
        }
        this.maxPinLength = maxLen;
        this.minPinLength = minLen;
        this.inputFlag = inputFlag ? (byte) 1 : (byte) 0;
        this.timeout = timeout;
        this.listener = listener;

        this.cardNumber = cardNumber;
        this.algorithmMode = algorithmMode;
        this.pinKeyIndex = pinKeyIndex;

        this.randomNumbers = new byte[11];
        try {
            int retCode = jni.sdkPadInputPin(minLen, maxLen, timeout, this.inputFlag);
            if (retCode != 0) {
                this.listener.onError(retCode);
                keyBoardViewMode = PinKeyboardViewModeEnum.DEFAULT;
                editTextView = null;
                return;
            }

            // Fills the 11-byte key map that the entry screen uses to lay out the keys for this
            // session.
            retCode = jni.sdkPadShowPINRandNum(randomNumbers);
            if (retCode != 0) {
                this.listener.onError(retCode);
                keyBoardViewMode = PinKeyboardViewModeEnum.DEFAULT;
                editTextView = null;
                return;
            }

            Intent intent = new Intent(context, PinPadPasswordActivity.class);
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent.putExtra("DISABLE_SYSTEM_BARS", isFullScreen));
            // The callback captures this manager. cardNumber, pinKeyIndex and algorithmMode are
            // read only later, when entry completes, so a new input call started in between
            // replaces them.
            callback = new OnlinePinCallback(this);
        } catch (Exception e) {
            this.listener.onError(-1517);
            keyBoardViewMode = PinKeyboardViewModeEnum.DEFAULT;
            editTextView = null;
            e.printStackTrace();
        }
    }

    public void inputOnlinePin(Context context, byte minLen, byte maxLen, int timeout, boolean inputFlag,
                               String cardNumber, byte pinKeyIndex, PinAlgorithmMode algorithmMode, OnPinPadInputListener listener) {
        inputOnlinePin(context, minLen, maxLen, timeout, inputFlag, true, cardNumber, pinKeyIndex, algorithmMode, listener);
    }

    public void inputOnlinePinByDukpt(Context context, byte minLen, byte maxLen, int timeout, boolean inputFlag,
                                      String cardNumber, byte pinKeyIndex, PinAlgorithmMode algorithmMode, OnPinPadInputListener listener, byte[] ksn) {
        inputOnlinePinByDukpt(context, minLen, maxLen, timeout, inputFlag, true, cardNumber, pinKeyIndex, algorithmMode, listener, ksn);
    }

    /**
     * The external program to display the screen pay the bank card password(DUKPT)
     *
     * @param context   the context
     * @param minLen    the length of the PIN input allowed，取值范围：4-12
     * @param maxLen    the length of the PIN input allowed，取值范围：4-12
     * @param timeout   the timeout, in seconds
     * @param inputFlag true:必须点击确认按键退出,false:运行直接退出
     * @param isFullScreen true:全屏显示界面，强制隐藏系统状态键,false:小窗显示界面
     * @param cardNumber  the card number
     * @param pinKeyIndex the pinkey index
     * @param algorithmMode the algorithm mode
     * @param listener the result for the OnPinPadInputListener
     * @param ksn The KSN of u want to get key corresponding to the
     */
    public void inputOnlinePinByDukpt(Context context, byte minLen, byte maxLen, int timeout, boolean inputFlag, boolean isFullScreen,
                                      String cardNumber, byte pinKeyIndex, PinAlgorithmMode algorithmMode, OnPinPadInputListener listener, byte[] ksn) {
        // This follows the same sequence as inputOnlinePin. The only difference is that completion
        // goes through DukptPinCallback with the given KSN.
        isOfflinePin = false;
        if (minLen < 4) {
            minLen = 4;
        }
        if (maxLen > 12) {
            maxLen = 12;
        }
        this.maxPinLength = maxLen;
        this.minPinLength = minLen;
        this.inputFlag = inputFlag ? (byte) 1 : (byte) 0;
        this.timeout = timeout;
        this.listener = listener;

        this.cardNumber = cardNumber;
        this.algorithmMode = algorithmMode;
        this.pinKeyIndex = pinKeyIndex;

        this.randomNumbers = new byte[11];
        try {
            int retCode = jni.sdkPadInputPin(minLen, maxLen, timeout, this.inputFlag);
            if (retCode != 0) {
                this.listener.onError(retCode);
                keyBoardViewMode = PinKeyboardViewModeEnum.DEFAULT;
                editTextView = null;
                return;
            }

            retCode = jni.sdkPadShowPINRandNum(randomNumbers);
            if (retCode != 0) {
                this.listener.onError(retCode);
                keyBoardViewMode = PinKeyboardViewModeEnum.DEFAULT;
                editTextView = null;
                return;
            }

            Intent intent = new Intent(context, PinPadPasswordActivity.class);
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent.putExtra("DISABLE_SYSTEM_BARS", isFullScreen));
            callback = new DukptPinCallback(this, ksn);

        } catch (Exception e) {
            this.listener.onError(-1517);
            keyBoardViewMode = PinKeyboardViewModeEnum.DEFAULT;
            editTextView = null;
            e.printStackTrace();
        }
    }

    public int pedOffineCiperPin(CardSlotNoEnum cardSlot, byte[] keyData, byte[] randomData, byte mode, byte[] result) {
        return jni.sdkPedOfflineCiperPin(cardSlot.getType(), keyData, randomData, mode, result);
    }

    public int pedOffinePlaintextPin(CardSlotNoEnum cardSlot, byte[] result) {
        return jni.sdkPedOfflinePlaintextPin(cardSlot.getType(), result);
    }

    public interface OnPinPadInputListener {

        void onSuccess(byte[] pinBlock);

        /**
         * error
         *
         * @param code error code
         */
        void onError(int code);
    }


    /**
     * Set pinkey information
     *
     * @param pin        pin data
     * @param pinMacData mac data
     * @param dek        dek data
     * @return return code
     */
    public int pinPadUpWorkKey(int keyId, byte[] pin, byte pinlen, byte[] pinMacData, byte macdatalen, byte[] dek, byte dekkeylen) {
        // The lengths are passed as separate bytes. Each array must hold at least its stated
        // length.
        return jni.sdkPadUpWorkKey(keyId, pin, pinlen, pinMacData, macdatalen, dek, dekkeylen);
    }

    /**
     * Set pinKey information
     *
     * @param keyId          keyId
     * @param masterKey      master key, 16 bytes
     * @param pin            pin data
     * @param pinMacData     mac data
     * @param dek            dek data
     * @return return code
     */
    public int pinPadUpPlainWorkKey(int keyId, byte[] masterKey, byte[] pin, byte[] pinMacData, byte[] dek) {
        // Every supplied key is sent to the device as a 20-byte record: 16 bytes of the key
        // encrypted with 3DES under masterKey, followed by the first 4 bytes of its check value.
        // The check value is the key encrypting one block of zeros.
        try {
            // Set pin, mac, dek
            byte[] zero = StringUtils.convertHexToBytes("0000000000000000");
            byte[] encryPin = null, encryMac = null, encryDek = null;
            byte[] realPin = null, realMac = null, realDek = null;
            byte pindlen = 0, macdlen = 0, dekkeylen = 0;

            realPin = new byte[20];
            realMac = new byte[20];
            realDek = new byte[20];

            // Parameter verification
            if (masterKey == null || masterKey.length != 16) { // masterkey
                // -1500 is returned when the master key is not exactly 16 bytes. It is also
                // returned when no key was usable, or when an exception occurred.
                return -1500;
            }

            // Handling pin data: encrypted key followed by the first 4 bytes of the check value
            if (pin != null && pin.length % 8 == 0) {
                // An 8-byte key K is widened to the 16-byte K||K before encryption. Its check
                // value is therefore computed with the widened key.
                if (pin.length == 8) {
                    pin = Arrays.copyOf(pin, 16);
                    System.arraycopy(pin,0,pin,8,8);
                }
                encryPin = MessageDigestUtils.encodeTripleDES(pin, masterKey);
                byte[] pinCheck = MessageDigestUtils.encodeTripleDES(zero, pin);
                System.arraycopy(encryPin, 0, realPin, 0, 16);
                System.arraycopy(pinCheck, 0, realPin, 16, 4);
                pindlen = 20;
            }

            // Handling mac data
            if (pinMacData != null && pinMacData.length % 8 == 0) {
                if (pinMacData.length == 8) {
                    pinMacData = Arrays.copyOf(pinMacData, 16);
                    System.arraycopy(pinMacData,0,pinMacData,8,8);
                }
                encryMac = MessageDigestUtils.encodeTripleDES(pinMacData, masterKey);
                byte[] macCheck = MessageDigestUtils.encodeTripleDES(zero, pinMacData);
                System.arraycopy(encryMac, 0, realMac, 0, 16);
                System.arraycopy(macCheck, 0, realMac, 16, 4);
                macdlen = 20;
            }

            // Handling dek data
            if (dek != null && dek.length % 8 == 0) {
                if (dek.length == 8) {
                    dek = Arrays.copyOf(dek, 16);
                    System.arraycopy(dek,0,dek,8,8);
                }
                encryDek = MessageDigestUtils.encodeTripleDES(dek, masterKey);
                byte[] dekCheck = MessageDigestUtils.encodeTripleDES(zero, dek);
                System.arraycopy(encryDek, 0, realDek, 0, 16);
                System.arraycopy(dekCheck, 0, realDek, 16, 4);
                dekkeylen = 20;
            }
            // Keys that were skipped go through as zero-filled 20-byte buffers with length 0.
            if (pindlen != 0 || macdlen != 0 || dekkeylen != 0) {
                return jni.sdkPadUpWorkKey(keyId, realPin, pindlen, realMac, macdlen, realDek, dekkeylen);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1500;
    }

    /**
     * PIN VALUE
     *
     * @param readpin read pin data
     * @return return code
     */
    public int readPinKeyValue(byte[] readpin) {
        return jni.sdkPadKeyValueRead(readpin);
    }

    /**
     * ENCRYPT DATA
     *
     * @param keyId  keyId
     * @param mode   Pin encryption method
     * @param clear  The data to be encrypted
     * @param outLen encrypted data is the same as plaintext
     * @param ciper  encrypted data
     * @return return code
     */
    public int pinPadEncryptData(int keyId, PinWorkKeyTypeEnum mode,
                                 byte[] clear, int outLen, byte[] ciper) {
        // ciper must hold at least outLen bytes. The native result is staged in a temporary buffer
        // and exactly outLen bytes are copied out.
        byte[] temp = new byte[outLen];
        int ret = jni.sdkPadEncryptData(keyId, mode.getType(), outLen, clear, temp);
        for (int i = 0; i < outLen; i++) {
            ciper[i] = temp[i];
        }
        return ret;
    }

    /**
     * DECRYPTION DATA
     *
     * @param keyId  keyId
     * @param mode   Pin encryption method
     * @param ciper  The data to be decrypted
     * @param outLen decrypted data is the same length as the input
     * @param clear  decrypted data
     * @return return code
     */
    public int pinPadDecryptData(int keyId, PinWorkKeyTypeEnum mode,
                                 byte[] ciper, int outLen, byte[] clear) {
        byte[] temp = new byte[outLen];
        // This uses the same native entry as encryption. The only difference is bit 0x10 set in
        // the mode type.
        int ret = jni.sdkPadEncryptData(keyId, (byte) (mode.getType() | 0x10),
                outLen, ciper, temp);
        for (int i = 0; i < outLen; i++) {
            clear[i] = temp[i];
        }
        return ret;
    }

    /**
     * ENCRYPT TRACK DATA
     *
     * @param sIdMode    key index
     * @param mode       encrypt model
     * @param isoTrack23 ISO TRACK2/3 data
     * @param outLen     encrypt data length
     * @param encrypt    encrypted data if Call failed it will be set to 0
     * @return return code
     */
    public int pinPadEncryptTrackData(int sIdMode, MagEncryptTypeEnum mode, byte[] isoTrack23, byte outLen, byte[] encrypt) {
        // outLen is a signed byte, so a length above 127 arrives negative and this allocation
        // throws. encrypt must hold at least outLen bytes.
        byte[] tempEncrypt = new byte[outLen];
        short track23Len = 0;
        short isoTrackLen = (short) isoTrack23.length;
        for (short i = 0; i < isoTrackLen; i++) {
            if ((char) isoTrack23[i] == '=') {
                track23Len = i;
                break;
            }
        }
        int retCode = jni.sdkPadEncryptTrackData(sIdMode, mode.getType(), isoTrack23,
                outLen, tempEncrypt);
        for (short i = 0; i < outLen; i++) {
            encrypt[i] = tempEncrypt[i];
        }
        return retCode;
    }

    /**
     * GET RANDOM DATA
     *
     * @param random result Random data, output 8 bytes data
     * @return return code
     */
    public int pinPadGetRandom(byte[] random) {
        // Exactly 8 bytes are returned, so random must hold at least 8.
        byte[] temp = new byte[8];
        int ret = jni.sdkPadRandom(temp);
        for (int i = 0; i < 8; i++) {
            random[i] = temp[i];
        }
        return ret;
    }

    /**
     * MAC
     *
     * @param keyIndex master key index
     * @param mode     MAC method
     * @param data     MAC data
     * @param len      MAC data length
     * @param macOut   encrypted data if Call failed it will be set to 0
     * @return return code
     */
    public int pinPadMac(int keyIndex, PinMacTypeEnum mode,
                         byte[] data, int len, byte[] macOut) {
        // Exactly 8 MAC bytes are copied out. len and macOut must each be at least 8, or the copy
        // throws.
        byte[] macData = new byte[len];
        int ret = jni.sdkPadMac(keyIndex, mode.getType(), data,
                len, macData);
        for (int i = 0; i < 8; i++) {
            macOut[i] = macData[i];
        }
        return ret;
    }

    /**
     * set algorithm mode
     *
     * @param mode algorithm mode
     * @return return code
     */
    public int pinPadSetAlgorithmMode(PinAlgorithmModeEnum mode) {
        return jni.sdkPadSetAlgorithmMode(mode.getModeType());
    }

    /**
     * PEDSM4
     *
     * @param keyIndex     KeyIndex:0-9
     * @param input        Input plaintext
     * @param output       After encryption block message
     * @return
     */
    public int pinPadSM4Encrypt(byte keyIndex, byte[] input, byte[] output) {
        return jni.sdkPadSM4Encrypt(keyIndex, input, output);
    }

    /**
     * 使用DUKPT加密数据
     *
     * @param keyId         the KeyId
     * @param mode          PinWorkKeyTypeEnum value
     * @param clear         Data to be encrypted
     * @param clearLen      outLen encrypted data is the same as plaintext
     * @param ksn           The KSN of u want to get key corresponding to the
     * @param ciper         Encrypted data
     * @return return code
     */
    public int pinPadEncryptDataByDukpt(int keyId, PinWorkKeyTypeEnum mode,
                                        byte[] clear, int clearLen, byte[] ksn, byte[] ciper) {
        return jni.sdkPadEncrypedDukptKey(keyId, mode.getType(), clear, clearLen, ksn, ciper);
    }

    public int pinPadUpEncryptKey(int keyId, byte[] key, byte keyLen, PinEncryptTypeEnum encryptType) {
        return jni.sdkPadUpEncryptKey(keyId, key, keyLen, encryptType.getType());
    }

    /**
     * 写主密钥方式1（明文直接写，不离线）
     *
     * @param keyId    the KeyId
     * @param masterKey the MasterKey
     * @param usage     key usage
     * @return return code
     */
    public int pinPadUpMastKey(int keyId, byte[] masterKey, byte usage) {
        return jni.sdkPadUpMastKey(keyId, masterKey, usage);
    }

    /**
     * 写主密钥方式2（密文写）
     *
     * @param keyId       the keyId
     * @return return code
     */
    public int pinPadUpEncryptedMastKey(int keyId, byte[] encodeMasterKeyData, byte originKeyId, byte usage) {
        return jni.sdkPadUpEncrypedMastKey(keyId, encodeMasterKeyData, originKeyId, usage);
    }

    /**
     * 使用DUKPT方式写密钥
     *
     * @param usage 密钥使用方式,1:加密，3:mac计算
     * @param KSN KSN
     * @param gcred 返回的验证数据，长度为8位
     * @return return code
     */
    public int pinPadUpDukpt(int usage, byte[] KSN, byte keyIndex, byte[] gcred) {
        // The native call takes keyIndex before KSN, which is the reverse of this method's
        // parameter order.
        return jni.sdkDownLoadDukptKey(usage, keyIndex, KSN, gcred);
    }


    /**
     *  使用密钥进行mac运算
     * @param mkeyId Mac算法使用的key
     * @param macModel mac method
     * @param inputData 输入数据
     * @param inputDataLen 输入数据长度
     * @param keyIndex pinkey索引
     * @param output 输出数据
     * @return return code
     */
    public int pinPadMacByDukpt(int mkeyId, PinMacTypeEnum macModel, byte[] inputData, int inputDataLen, byte[] keyIndex, byte[] output) {
        return jni.sdkDukptMac(mkeyId, macModel.getType(), inputData, inputDataLen, keyIndex, output);

    }

    public int exStartPinPadEntry(int column, int maxPinLength, int timeouts, byte modeFlag) {
        return jni.sdkExStartPinPadEntry(column, maxPinLength, timeouts, modeFlag);
    }

    public void setEditTextView(final EditText editTextView) {
        // This is static and is cleared at the end of every entry session, whether it succeeds or
        // fails. Set it before each input call.
        PinPadManager.editTextView = editTextView;
    }

    /**
     * 设置自定义键盘模式
     *
     * @param keyBoardViewMode 键盘模式
     */
    public void setKeyBoardViewMode(PinKeyboardViewModeEnum keyBoardViewMode) {
        // This is static and is reset to DEFAULT at the end of every entry session.
        PinPadManager.keyBoardViewMode = keyBoardViewMode;
    }

    /**
     * 设置密码输入界面标题(联机pin)
     *
     * @param inputPinTitle the input title
     */
    public void setInputPinTitle(String inputPinTitle) {
        // Overrides the locale-based default for all later sessions, because the field is static.
        PinPadManager.inputPinTitle = inputPinTitle;
    }

    /**
     * 设置密码输入界面标题(脱机pin)
     *
     * @param inputOffPinTitle the input title
     */
    public void setInputOffPinTitle(String inputOffPinTitle) {
        PinPadManager.inputOffPinTitle = inputOffPinTitle;
    }

    /**
     * Receives the result of the entry screen. Implementations report to the listener and reset
     * the static keyboard mode and view on every exit path.
     */
    interface PinCallback {

        void onSuccess(byte[] input);

        void onError(int code);
    }
}
