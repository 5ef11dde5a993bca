package com.mivorio.dev516441.app491265;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes, so that no two PendingIntents the app makes replace each other.
 */
public final class RequestCodes {
    private static final AtomicInteger last = new AtomicInteger(100);

    private RequestCodes() {
    }

    /**
     * The first call returns 101, and concurrent callers never get the same code.
     */
    public static int next() {
        return last.incrementAndGet();
    }
}
