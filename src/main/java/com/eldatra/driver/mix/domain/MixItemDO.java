/*
 * Describes one child step of a composite API; its path joins type and api with a slash, for
 * example "table/orders".
 */
package com.eldatra.driver.mix.domain;

import lombok.Data;

@Data
public class MixItemDO {
    private String type;
    private String api;
    private String mode;
    // 从哪个字段获取值
    private String varName;
    // 获取后放在处的变量名
    private String behind;
    private MixParamDO[] params;

    public String getPath() {
        return type + "/" + api;
    }
}
