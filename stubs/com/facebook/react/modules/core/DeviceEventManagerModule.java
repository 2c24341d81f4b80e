// Stand-in for React Native's DeviceEventManagerModule: emit hands each event to the JS
// listeners that the host registered.
package com.facebook.react.modules.core;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public final class DeviceEventManagerModule {
    private DeviceEventManagerModule() {
    }

    public static final class RCTDeviceEventEmitter {
        private final Map<String, List<Consumer<Object>>> listeners = new ConcurrentHashMap<>();

        /**
         * Only in this stub: in React Native, listeners register in JS and emit crosses the
         * bridge.
         */
        public void addListener(String eventName, Consumer<Object> listener) {
            listeners.computeIfAbsent(eventName, k -> new CopyOnWriteArrayList<>()).add(listener);
        }

        public void emit(String eventName, Object data) {
            listeners.getOrDefault(eventName, List.of()).forEach(listener -> listener.accept(data));
        }
    }
}
