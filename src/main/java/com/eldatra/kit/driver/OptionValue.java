/*
 * Holds one setting's three string values; Lombok @Data generates the accessors.
 */
package com.eldatra.kit.driver;

import lombok.Data;

/**
 * 单选项 值
 */
@Data
public class OptionValue {
    private String daily;
    private String pre;
    private String online;
}
