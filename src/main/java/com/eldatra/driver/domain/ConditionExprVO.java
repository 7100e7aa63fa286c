package com.eldatra.driver.domain;

import lombok.Data;

/**
 * One expression of an API's where part: column, operator and the value, which ApiData.prepare
 * fills from the request (from 1, the default) or from the user (from 2).
 */
@Data
public class ConditionExprVO {
    private String column;
    private ConditionOperator operator = ConditionOperator.Eq;
    private Integer from;
    private String value;
}
