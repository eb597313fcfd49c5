/*
 * Wraps a JNI bridge for external IC card work: searching for a card and pushing firmware to the
 * device. getInstance rebinds the static jni on every call and lazily builds one shared manager,
 * so all later calls use whichever bridge was passed last. searchCard waits while searchBusy is
 * set, then, unless cancelSearchCard ran during that wait, starts a SearchCardTask on a new
 * thread. A firmware update runs a fixed sequence: jump to boot, handshake, load type, load size,
 * data chunks and a final check. It stops at the first nonzero code, which goes to onError with
 * the step name.
 */
package com.fentavel.sdk.exteranl;

import android.util.Log;

import com.fentavel.base.SmartPosJni;
import com.fentavel.sdk.ConnectTypeEnum;
import com.fentavel.sdk.Sys;
import com.fentavel.sdk.listener.OnSearchCardListener;
import com.fentavel.sdk.util.LogUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class ExternalCardManager {

    private static SmartPosJni jni;
    private static ExternalCardManager instance;
    /**
     * Cleared by cancelSearchCard. Like card and searchBusy, it is package-private, so code in
     * this package that holds the manager can read it.
     */
    boolean keepSearching = true;
    ICCard card;
    /**
     * volatile so the wait loop in searchCard sees a change made on another thread.
     */
    volatile boolean searchBusy = false;
    /**
     * searchCard sets this to true before it waits, so only a cancelSearchCard during that wait
     * stops the new search.
     */
    private boolean searchRunning = true;

    private ExternalCardManager() {

    }

    /**
     * Rebinds jni on every call, even when the instance already exists, and creates the instance
     * only once, using double-checked locking.
     */
    public static ExternalCardManager getInstance(SmartPosJni tempJni) {
        jni = tempJni;
        if (instance == null) {
            synchronized (ExternalCardManager.class) {
                if (instance == null) {
                    instance = new ExternalCardManager();
                }
            }
        }
        return instance;
    }

    /**
     * cancel searching card
     */
    public void cancelSearchCard() {
        this.keepSearching = false;
        this.searchRunning = false;
        LogUtils.debug("关闭循环");
    }

    public void closeICCard(byte sckNo) {
        getICCCard().icCardPowerDown(sckNo);
    }

    public ICCard getICCCard() {
        return ICCard.getInstance(jni);
    }

    public void searchCard(byte sckNo, int timeout, OnSearchCardListener onSearchCardListener) {
        long timeStart = System.currentTimeMillis();
        this.card = getICCCard();
        this.card.setCardType(true);
        this.searchRunning = true;
        // Spins without sleeping until searchBusy is false; the inner test only repeats the loop
        // condition.
        while (this.searchBusy) {
            if (!this.searchBusy) {
                break;
            }
        }
        // A cancel during the wait returns without starting a task or calling the listener.
        if (!this.searchRunning) {
            return;
        }
        // The start time passed to the task was taken before the wait.
        new Thread(new SearchCardTask(this, timeout, timeStart, onSearchCardListener, sckNo)).start();

    }

    /**
     *
     * @param file The file to upgrade
     * @param callback Upgrade progress callback
     */
    public void updateFirmware(File file, Sys.UpdateListener callback) {
        // A missing file is reported to the callback as "File does not exist".
        FileInputStream inputStream = null;
        try {
            inputStream = new FileInputStream(file);
            updateFirmware(inputStream, callback);
        } catch (FileNotFoundException e){
            e.printStackTrace();
            callback.onError(-1, "File does not exist");
        }

    }

    /**
     * @param callback Upgrade progress callback
     */
    public void updateFirmware(InputStream inputStream, Sys.UpdateListener callback) {
        // Each native step returns 0 on success; any other value ends the update through onError.
        int iRet = jni.sdkJumpBootT();
        if (iRet != 0) {
            callback.onError(iRet, "JumpBoot");
            return;
        }
        // Pauses 200 ms before the handshake unless connected over Bluetooth; an interrupt only
        // cuts the pause short.
        if (com.fentavel.sdk.Sys.getConnectType() != ConnectTypeEnum.BLUETOOTH) {
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        iRet = jni.DeviceShakeHandT();
        if (iRet != 0) {
            callback.onError(iRet, "ShakeHand");
            return;
        }
        iRet = jni.sdkLoadTypeT();
        if (iRet != 0) {
            callback.onError(iRet, "LoadType");
            return;
        }
        try {
            // available() is taken as the whole size sent to the device and as the progress total;
            // a value of 0 is reported as a missing file.
            int len = inputStream.available();
            LogUtils.d("Update firmware", "File size:  " + len);
            if (len == 0) {
                Log.e("Update firmware", "This file does not exist");
                callback.onError(-1, "File does not exist");
                return;
            } else {
                iRet = jni.sdkLoadSizeT(len);
                if (iRet != 0) {
                    callback.onError(iRet, "LoadSize");
                    return;
                }
                int sum = 0;
                byte[] buff = new byte[1024];
                int count;
                // Chunks are at most 1024 bytes and count is how many bytes a read filled. For
                // example, a 2500-byte file reports progress 1024, 2048 and 2500 of 2500.
                while ((count = inputStream.read(buff)) != -1) {
                    iRet = jni.sdkLoadDataT(count, buff);
                    LogUtils.d("Update firmware", "send len:  " + count);
                    if (iRet != 0) {
                        callback.onError(iRet, "LodaData");
                        return;
                    }
                    sum += count;
                    callback.onProgressChange(sum, len);
                }
            }
        } catch (IOException e) {
            callback.onError(-1, e.getMessage());
            e.printStackTrace();
            return;
        } finally {
            // close runs whether the transfer finished, failed or threw.
            if (inputStream != null){
                try {
                    inputStream.close();
                }catch (IOException e){
                    e.printStackTrace();
                }
            }
        }
        // Reached only after every chunk was accepted; onSuccess follows only when this check
        // returns 0.
        iRet = jni.sdkCheckDataT();
        if (iRet != 0) {
            callback.onError(iRet, "CheckData");
        } else {
            callback.onSuccess();
        }
    }
}
