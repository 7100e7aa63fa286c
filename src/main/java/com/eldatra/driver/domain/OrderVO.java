package com.eldatra.driver.domain;

import lombok.Data;

/**
 * Sort order: column name and type, -1 descending, 1 ascending.
 */
@Data
public class OrderVO {
    private String name;
    private int type;
}
