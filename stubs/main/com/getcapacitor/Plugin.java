// Stand-in for the Capacitor runtime (not the real library): the base class of a plugin.
package com.getcapacitor;

import android.content.Context;

public class Plugin {
    private Context context;

    public Context getContext() {
        return context;
    }

    /** Called once by the bridge after the plugin has its context. */
    public void load() {
    }

    void setContext(Context context) {
        this.context = context;
    }
}
