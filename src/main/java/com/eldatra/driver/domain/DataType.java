/*
 * Numbers the field types a column can have and turns a type code into SQL. getSqliteType and
 * getDBType give a column type, getDBDefValue gives a DEFAULT clause, and getList gives a
 * code-to-label map. Each static method compares the given code with the constants' values one by
 * one.
 */
package com.eldatra.driver.domain;

import com.google.common.base.Strings;

import java.util.HashMap;
import java.util.Map;

/**
 * <p>
 * 字段类型枚举
 * </p>
 */
public enum DataType {
    LONG(1,"整形"),

    STRING(2, "字符串"),

    DOUBLE(3, "浮点型"),

    BOOLEAN(4, "布尔型"),

    AUTOID(5,"自增ID"),

    DATE(6,"日期"),

    MONEY(7,"金额"),

    USER(8, "User对象"),

    PIRMARY(9, "主键对象"),

    FILE(10, "文件类型"),

    IMAGE(11, "图片类型");

    private Integer value;
    private String name;
    public Integer getValue() {
        return value;
    }
    public void setValue(Integer value) {
        this.value = value;
    }
    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }
    DataType(Integer value, String name) {
        this.value = value;
        this.name = name;
    }

    /**
     * LONG and DATE both map to INTEGER, so dates are stored as numbers. A code with no branch,
     * such as BOOLEAN's 4, returns an empty string.
     */
    public static String getSqliteType(int type, int size){
        if (LONG.getValue().equals(type))
            return "INTEGER";

        if (STRING.getValue().equals(type))
            return "TEXT";

        if (DATE.getValue().equals(type))
            return "INTEGER";

        if (DOUBLE.getValue().equals(type))
            return "REAL";

        if (AUTOID.getValue().equals(type))
            return "TEXT";

        if (MONEY.getValue().equals(type))
            return "REAL";

        if (USER.getValue().equals(type))
            return "TEXT";

        if (PIRMARY.getValue().equals(type))
            return "TEXT";

        if (FILE.getValue().equals(type))
            return "BLOB";

        if (IMAGE.getValue().equals(type))
            return "BLOB";

        return "";
    }

    /**
     * A null type matches no branch and yields an empty string.
     */
    public static String getDBType(Integer type, int size){
        if (LONG.getValue().equals(type))
            return "bigint(20)";

        // STRING sizes pick the type: 20 gives char(20), 32 gives varchar(32), 1024 gives
        // varchar(1024) and 2000 gives longtext.
        if (STRING.getValue().equals(type)) {
            if (size > 1024)
                return "longtext";
            else if (size < 32)
                return  "char(" + size +")";
            else
                return "varchar(" + size +")";
        }

        if (DATE.getValue().equals(type))
            return "bigint(20)";

        if (DOUBLE.getValue().equals(type))
            return "float";

        if (AUTOID.getValue().equals(type))
            return "char(32)";

        if (MONEY.getValue().equals(type))
            return "float";

        if (USER.getValue().equals(type))
            return "char(32)";

        if (PIRMARY.getValue().equals(type))
            return "char(32)";

        if (FILE.getValue().equals(type))
            return "blob";

        if (IMAGE.getValue().equals(type))
            return "blob";

        return "";

    }

    /**
     * Returns a clause with a leading space, so it can be appended directly after the column type.
     */
    public static String getDBDefValue(Integer type, String val, int lenth){

        // Null becomes "" here, so the branches below can use val without a null check.
        if (Strings.isNullOrEmpty(val)){
            val = "";
        }

        // Strings longer than 1024 get no default, which matches the longtext threshold in
        // getDBType. Otherwise val is quoted, so abc gives DEFAULT 'abc'.
        if (STRING.getValue().equals(type))
        {
            if (lenth > 1024)
                return "";
            else
                return " DEFAULT '" + val + "'";
        }

        // Numeric and date codes take val unquoted, so 5 gives DEFAULT 5 and an empty value gives
        // DEFAULT 0.
        if (LONG.getValue().equals(type)
                || DATE.getValue().equals(type)
                || DOUBLE.getValue().equals(type)
                || MONEY.getValue().equals(type)) {
            if (val.equals("")) {
                return " DEFAULT 0";
            }
            return " DEFAULT " + val;
        }

        if (AUTOID.getValue().equals(type)
                || USER.getValue().equals(type)
                || PIRMARY.getValue().equals(type))
            return " DEFAULT '" + val + "'";


        // BOOLEAN, FILE, IMAGE and unknown codes return val itself, which is "" when no default
        // was given.
        return val;
    }

    /**
     * Builds a new HashMap on each call, so its iteration order is not the order of the puts.
     */
    public static Map<Integer, String> getList() {
        Map<Integer,String> result = new HashMap<Integer, String>();
        result.put(DataType.LONG.getValue(),DataType.LONG.getName());
        result.put(DataType.STRING.getValue(),DataType.STRING.getName());
        result.put(DataType.DATE.getValue(),DataType.DATE.getName());
        result.put(DataType.DOUBLE.getValue(),DataType.DOUBLE.getName());
        result.put(DataType.AUTOID.getValue(),DataType.AUTOID.getName());
        result.put(DataType.MONEY.getValue(),DataType.MONEY.getName());
        result.put(USER.getValue(),USER.getName());
        result.put(PIRMARY.getValue(),PIRMARY.getName());
        result.put(FILE.getValue(),FILE.getName());
        result.put(IMAGE.getValue(),IMAGE.getName());
        return result;
    }

}
