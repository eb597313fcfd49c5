// Stand-in for the Capacitor runtime (not the real library): the activity that hosts the plugins and hands
// them the calls from JavaScript.
package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;
import com.getcapacitor.annotation.CapacitorPlugin;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BridgeActivity extends Activity {
    private final List<Class<? extends Plugin>> pluginClasses = new ArrayList<>();
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();

    public void registerPlugin(Class<? extends Plugin> pluginClass) {
        pluginClasses.add(pluginClass);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        for (Class<? extends Plugin> pluginClass : pluginClasses) {
            try {
                Plugin plugin = pluginClass.getDeclaredConstructor().newInstance();
                plugin.setContext(this);
                plugin.load();
                // A class without @CapacitorPlugin makes getAnnotation return null here and this
                // line throws NullPointerException, where Capacitor rejects such a class with its
                // own plugin exception.
                plugins.put(pluginClass.getAnnotation(CapacitorPlugin.class).name(), plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create plugin " + pluginClass.getName(), e);
            }
        }
    }

    public Map<String, Plugin> getPlugins() {
        return plugins;
    }

    /** Hands a call from JavaScript to the plugin's @PluginMethod; an unknown plugin or method rejects it. */
    public PluginCall call(String pluginName, String methodName, JSObject options) {
        PluginCall call = new PluginCall(options);
        Plugin plugin = plugins.get(pluginName);
        if (plugin == null) {
            call.reject("Plugin " + pluginName + " does not exist");
            return call;
        }
        for (Method method : plugin.getClass().getMethods()) {
            if (method.getName().equals(methodName) && method.isAnnotationPresent(PluginMethod.class)) {
                try {
                    // Runs the plugin method at once on the caller's thread, whereas Capacitor
                    // posts plugin calls to a background handler thread.
                    method.invoke(plugin, call);
                } catch (InvocationTargetException e) {
                    call.reject(String.valueOf(e.getCause().getMessage()), new Exception(e.getCause()));
                } catch (IllegalAccessException e) {
                    call.reject(e.getMessage(), e);
                }
                return call;
            }
        }
        call.reject("Method " + methodName + " not implemented in plugin " + pluginName);
        return call;
    }
}
