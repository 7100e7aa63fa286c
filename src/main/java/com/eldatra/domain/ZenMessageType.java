package com.eldatra.domain;

/**
 * Types of the platform messages MessageCustomer handles. KEY is the name of the message field
 * that holds the type.
 */
public enum ZenMessageType {
    KEY("type"),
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
