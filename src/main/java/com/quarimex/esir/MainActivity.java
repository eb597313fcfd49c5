/*
 * Starts the Capacitor bridge activity with the smart card, printer and LPFR plugins registered,
 * so the web layer can call them.
 */
package com.quarimex.esir;

import android.os.Bundle;

import com.quarimex.printer.PrinterPlugin;
import com.quarimex.smartcard.SmartCardPlugin;
import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins must be registered before the bridge is created.
        registerPlugin(SmartCardPlugin.class);
        registerPlugin(PrinterPlugin.class);
        // LpfrPlugin is in this same package, so it needs no import.
        registerPlugin(LpfrPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
