/*
 * A key-value pair that ConfigVO.addOption appends to its options.
 */
package com.eldatra.kit.driver;

import lombok.Data;

/**
 * 组选项
 */
@Data
public class ConfigOptionVO {
    private String key;
    private String value;
}
