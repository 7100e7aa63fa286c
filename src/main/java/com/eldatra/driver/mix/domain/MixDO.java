package com.eldatra.driver.mix.domain;

import lombok.Data;

/**
 * A composite API (mix.json): a main API call and its child calls.
 */
@Data
public class MixDO {
    private String name;
    // select, get or put: the action of the main call
    private String type;
    // API name of the main call
    private String api;
    // RELATE ("1"): put stores only the children
    private String relate;
    private MixItemDO[] sons;

    /**
     * For example, type "select" and api "note" give "select/note".
     */
    public String getPath() {
        return type + "/" + api;
    }
}
