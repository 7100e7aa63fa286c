package com.eldatra.domain;

/**
 * Types of the platform messages MessageCustomer handles. KEY is the name of the message field
 * that holds the type: not "type" nor "key", which API and CONFIG messages use for their own values.
 */
public enum ZenMessageType {
    KEY("messageType"),
    TEMPLATE("template"),
    API("api"),
    DB("db"),
    CONFIG("config");

    private final String value;

    ZenMessageType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
