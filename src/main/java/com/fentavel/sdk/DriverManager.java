/*
 * Every getter passes the one SmartPosJni into that part's own getInstance, so each part is built
 * once and shares the same native bridge. The executor runs the jobs submitted to it one at a
 * time, in order. Card searches and CancelSearchTask are the jobs queued on it.
 */
package com.fentavel.sdk;

import com.fentavel.base.SmartPosJni;
import com.fentavel.sdk.card.CardReaderManager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Entry point of the SDK: hands out the device's parts over the one SmartPosJni, and the single
 * thread on which the SDK's background jobs run one after another.
 */
public class DriverManager {
    private static DriverManager instance;
    private final SmartPosJni smartPosJni;
    private final ExecutorService singleThreadExecutor;

    private DriverManager() {
        smartPosJni = SmartPosJni.getInstance();
        // Being single-threaded, a job queued behind another does not start until the earlier one
        // returns.
        singleThreadExecutor = Executors.newSingleThreadExecutor();
    }

    /**
     * Synchronized so that two threads making the first call get the same manager and one
     * executor.
     */
    public static synchronized DriverManager getInstance() {
        if (instance == null) {
            instance = new DriverManager();
        }
        return instance;
    }

    public Sys getBaseSysDevice() {
        return Sys.getInstance(smartPosJni);
    }

    public Printer getPrinter() {
        return Printer.getInstance(smartPosJni);
    }

    /**
     * Created on first use: CardReaderManager's constructor asks this manager for its executor.
     */
    public CardReaderManager getCardReadManager() {
        return CardReaderManager.getInstance(smartPosJni);
    }

    public HQrsanner getQrScanner() {
        return HQrsanner.getInstance(smartPosJni);
    }

    public ExecutorService getSingleThreadExecutor() {
        return singleThreadExecutor;
    }
}
