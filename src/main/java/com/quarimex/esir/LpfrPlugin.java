package com.quarimex.esir;

import com.quarimex.lpfr.service.LpfrService;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * LpfrPlugin — JS-callable bridge for the LPFR service.
 *
 * Methods:
 *   start({ sandbox?: boolean }) → starts LpfrService and resolves.
 */
@CapacitorPlugin(name = "Lpfr")
public class LpfrPlugin extends Plugin {

    @PluginMethod
    public void start(PluginCall call) {
        boolean sandbox = Boolean.TRUE.equals(call.getBoolean("sandbox", false));
        LpfrService.Companion.start(getContext(), sandbox);
        call.resolve();
    }
}
