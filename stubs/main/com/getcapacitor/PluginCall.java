// Stand-in for the Capacitor runtime (not the real library): one call from JavaScript, answered once,
// possibly from another thread.
package com.getcapacitor;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import org.json.JSONException;
import org.json.JSONObject;

public class PluginCall {
    private final JSObject data;
    private final CompletableFuture<JSObject> result = new CompletableFuture<>();

    public PluginCall(JSObject data) {
        this.data = data;
    }

    public String getString(String name) {
        // A non-string value such as 5 comes back as "5" through optString here, where Capacitor's
        // getString gives null for anything that is not a String.
        return data.isNull(name) ? null : data.optString(name);
    }

    public Boolean getBoolean(String name, Boolean defaultValue) {
        Object value = data.opt(name);
        return value instanceof Boolean ? (Boolean) value : defaultValue;
    }

    public JSObject getObject(String name) {
        JSONObject value = data.optJSONObject(name);
        try {
            return value == null ? null : new JSObject(value.toString());
        } catch (JSONException e) {
            return null;
        }
    }

    public void resolve() {
        resolve(new JSObject());
    }

    public void resolve(JSObject value) {
        result.complete(value);
    }

    public void reject(String message) {
        result.completeExceptionally(new Exception(message));
    }

    public void reject(String message, Exception cause) {
        result.completeExceptionally(new Exception(message, cause));
    }

    /** What the call resolved with; throws with the rejection's message (the host's side of the call). */
    public JSObject await(long timeoutMs) throws Exception {
        try {
            return result.get(timeoutMs, TimeUnit.MILLISECONDS);
        } catch (java.util.concurrent.ExecutionException e) {
            throw (Exception) e.getCause();
        }
    }

    public boolean isDone() {
        return result.isDone();
    }
}
