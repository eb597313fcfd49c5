// Stand-in for the Capacitor runtime (not the real library): the JSON object passed between JavaScript and plugins.
package com.getcapacitor;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adds nothing to JSONObject here, unlike Capacitor's JSObject with its typed getters and chaining
 * put methods.
 */
public class JSObject extends JSONObject {
    public JSObject() {
        super();
    }

    public JSObject(String json) throws JSONException {
        super(json);
    }
}
