/*
 * Send modes for MessageKit; send stores getValue, not the ordinal, as the mode.
 */
package com.eldatra.kit;

public enum MessageMode {
    ONICE(0),
    WEEKLY(1),
    MONTHLY(2),
    STOP_WEEKLY(4),
    STOP_MONTHLY(5);

    private final int value;

    public int getValue() {
        return value;
    }

    MessageMode(int value) {
        this.value = value;
    }
}
