package com.eldatra.domain;

/**
 * What the client (or Invoke) should do with a ZenResult; its value is the "action" of the JSON.
 */
public enum ZenAction {
    NORMAL("normal"),
    FATAL("fatal"),
    GOLOGIN("gologin"),
    GOTO("goto"),
    OPTIONS("options"),
    REDIRECT("redirect"),
    SILENT("silent");

    private final String value;

    ZenAction(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
