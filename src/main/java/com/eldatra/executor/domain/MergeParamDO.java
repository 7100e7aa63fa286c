package com.eldatra.executor.domain;

import com.eldatra.ZenData;
import lombok.Data;

import java.util.HashMap;

/**
 * One call of a merged request (/_….do, parameter "_": a JSON array of these): its url, the
 * name its data is returned under, and its parameters as a JSON object.
 */
@Data
public class MergeParamDO {
    private String name;
    private String url;
    private HashMap<String, Object> params;

    public ZenData getParams() {
        return params == null ? new ZenData() : ZenData.parse(params);
    }
}
