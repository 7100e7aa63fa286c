/*
 * Names the three TableStore tables: live extend rows, versioned backups, and recycled,
 * soft-deleted rows.
 */
package com.eldatra.driver.tableStore;

public enum TableStoreName {
    BACKUP("backup"),
    EXTEND("extend"),
    RECYCLE("recycle");

    private final String value;

    public String getValue() {
        return value;
    }

    TableStoreName(String value){
        this.value = value;
    }
}
