/*
 * String codes compared against parameter sources, item modes and relate flags; several names
 * share the same value.
 */
package com.eldatra.driver.mix.domain;

public interface MixParamType {
    // 从用户输入获取
    String USER_INPUT = "1";
    // 从同级的字段（或者是从上级获取）
    String PARENT_DATA = "2";
    // 静态参数
    String STATIC = "3";
    String subForm = "3";
    String RELATE = "1";
    String SyncMode = "1";
    String SingleField = "1";
}
