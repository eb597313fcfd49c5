/*
 * A bare Capacitor bridge activity that registers no extra plugins.
 */
package com.syvanix.esir;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
}
