package com.eldatra.driver.domain;

import lombok.Data;

import java.util.List;

/**
 * A table of the app's schema.
 */
@Data
public class Table {
    private String name;
    private List<Column> columns;
    private boolean extend;

    /**
     * The column of this name as a copy, so a caller can set its value without changing the
     * schema; null when the table has no such column.
     */
    public Column column(String name) {
        for (Column column : columns) {
            if (column.getName().equals(name)) {
                Column copy = new Column();
                copy.setName(column.getName());
                copy.setType(column.getType());
                copy.setIndex(column.getIndex());
                copy.setLength(column.getLength());
                copy.setDefValue(column.getDefValue());
                return copy;
            }
        }
        return null;
    }

    /**
     * False for LONG and DATE columns, whose values are numbers; true for the others and for
     * names that are not a column.
     */
    public boolean isStringColumn(String name) {
        for (Column column : columns) {
            if (column.getName().equals(name)) {
                return !DataType.LONG.getValue().equals(column.getType())
                        && !DataType.DATE.getValue().equals(column.getType());
            }
        }
        return true;
    }
}
