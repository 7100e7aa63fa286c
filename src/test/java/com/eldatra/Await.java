package com.eldatra;

import java.util.concurrent.Callable;

/**
 * Polls until the call gives a value that is not null, at most five seconds (the schema sync
 * and the cache expiries run on their own clocks).
 */
class Await {

    static <T> T value(Callable<T> call) throws Exception {
        for (int i = 0; i < 100; i++) {
            T value = call.call();
            if (value != null) return value;
            Thread.sleep(50);
        }
        throw new AssertionError("no value within five seconds");
    }
}
