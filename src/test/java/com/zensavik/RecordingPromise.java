package com.zensavik;

import com.facebook.react.bridge.Promise;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** A JS promise as React Native settles it: only the first outcome counts. */
final class RecordingPromise implements Promise {
    private final CountDownLatch settled = new CountDownLatch(1);
    private volatile String outcome;

    @Override
    public void resolve(Object value) {
        settle("resolved " + value);
    }

    @Override
    public void reject(String code, String message) {
        settle("rejected " + code + ": " + message);
    }

    private synchronized void settle(String result) {
        if (outcome == null) {
            outcome = result;
            settled.countDown();
        }
    }

    /** The outcome, waiting up to five seconds for a backend that answers on another thread. */
    String await() throws InterruptedException {
        settled.await(5, TimeUnit.SECONDS);
        return outcome;
    }
}
