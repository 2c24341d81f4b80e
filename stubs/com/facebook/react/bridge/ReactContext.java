// Stand-in for React Native's ReactContext: the app's context, its current activity, the native
// modules queue and the JS modules (here only the device event emitter).
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import com.facebook.react.modules.core.DeviceEventManagerModule;

public class ReactContext extends ContextWrapper {
    private final DeviceEventManagerModule.RCTDeviceEventEmitter eventEmitter =
            new DeviceEventManagerModule.RCTDeviceEventEmitter();

    public ReactContext(Context base) {
        super(base);
    }

    /** This host shows no activity. */
    public Activity getCurrentActivity() {
        return null;
    }

    /** Runs the work on a thread of its own, as the native modules queue does. */
    public void runOnNativeModulesQueueThread(Runnable runnable) {
        new Thread(runnable, "mqt_native_modules").start();
    }

    public <T> T getJSModule(Class<T> moduleInterface) {
        return moduleInterface.cast(eventEmitter);
    }
}
