/*
 * Enumerates the kinds of console parameter a controller accepts. Each constant holds the string
 * key it arrives under, and getValue returns that key.
 */
package com.eldatra.driver.domain;

/**
 * <p>
 * 控制台参数类型枚举
 * </p>
 * 对应controller的输入参数
 */
public enum  ConsoleType
{
    /**
     * 记录ID，对应_id
     */
    AutoId("autoid"),

    /**
     * 记录ID，对应id
     */
    SiteId("siteId"),

    /**
     * 用户ID
     */
    UserId("uid"),

    /**
     * 手机号
     */
    Mobile("mobile"),

    /**
     * 查询当前用户实体
     */
    Current("current"),

    /**
     * 日期
     */
    DATE("date");


    /**
     * Fixed for each constant when it is constructed.
     */
    private final String value;

    public String getValue() {
        return value;
    }

    ConsoleType(String value) {
        this.value = value;
    }
}
