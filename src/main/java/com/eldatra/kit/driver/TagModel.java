package com.eldatra.kit.driver;

import com.eldatra.kit.TagKit;

import java.util.ArrayList;
import java.util.List;

/**
 * String 字符串标签
 */
public class TagModel {
    /**
     * Tags without duplicates. value() adds each tag's TagKit position value to result, the given
     * base or 0, which stays as it is.
     */
    private List<Integer> tags = new ArrayList<>();
    private Long result;

    public TagModel(Long value, int tag){
        tags.add(tag);
        result = value;
    }

    public TagModel(int tag){
        tags.add(tag);
        result = 0L;
    }

    /**
     * A repeated tag is ignored, so it counts once. Returns this for chaining.
     */
    public TagModel add(Integer tag){
        if(tags.contains(tag)) return this;
        tags.add(tag);
        return this;
    }

    public Long value(){
        Long total = result;
        for(Integer tag : tags){
            total += TagKit.getPositionValue(tag);
        }
        return total;
    }

    public List<Integer> getTags(){
        return tags;
    }
}
