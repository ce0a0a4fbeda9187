package com.ixtenix.mtl.barakallah;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes (for PendingIntents) that differ from each other within the process.
 */
public final class RequestCodeGenerator {
    private static final AtomicInteger lastCode = new AtomicInteger();

    private RequestCodeGenerator() {
    }

    /**
     * Returns a new request code on each call; safe to call from any thread.
     */
    public static int next() {
        return lastCode.incrementAndGet();
    }
}
