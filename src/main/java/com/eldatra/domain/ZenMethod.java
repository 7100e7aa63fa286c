package com.eldatra.domain;

/**
 * HTTP method a controller method accepts (see MethodType); ALL accepts any.
 */
public enum ZenMethod {
    GET("GET"),
    POST("POST"),
    OPTIONS("OPTIONS"),
    ALL("ALL");

    private final String value;

    ZenMethod(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
