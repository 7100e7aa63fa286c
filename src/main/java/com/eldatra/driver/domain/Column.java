package com.eldatra.driver.domain;

import lombok.Data;

/**
 * A column of a table.
 */
@Data
public class Column {
    private String name;

    /**
     * Type code of DataType
     */
    private Integer type;

    private String value;

    /**
     * 2 marks an extend column
     */
    private int index;

    private int length;

    private String defValue;

    /**
     * MySQL column type, e.g. varchar(64)
     */
    public String dbType() {
        return DataType.getDBType(type, length);
    }

    /**
     * DEFAULT clause that follows the column type
     */
    public String dbDefValue() {
        return DataType.getDBDefValue(type, defValue, length);
    }
}
