package com.eldatra.driver.mix.domain;

import lombok.Data;

/**
 * A param of a child call: its name, where the value comes from (MixParamType USER_INPUT,
 * PARENT_DATA or STATIC) and the source key or the static value.
 */
@Data
public class MixParamDO {
    private String name;
    private String from;
    private String value;
}
