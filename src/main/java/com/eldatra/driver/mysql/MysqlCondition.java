/*
 * Builds MySQL-flavoured filter terms on top of ZenCondition. The pattern methods wrap the keyword
 * in % wildcards and pass it to add with the matching ConditionOperator. in and notIn turn the id
 * list into a single quoted, parenthesised list value. Each method returns this unchanged when its
 * input is empty, so calls can be chained without checking for blank filters first.
 */
package com.eldatra.driver.mysql;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.eldatra.domain.ZenCondition;
import com.eldatra.driver.domain.ConditionOperator;

import java.util.List;

/**
 * MySQL查询条件构建
 */
public class MysqlCondition extends ZenCondition {
    
    public MysqlCondition(String operator) {
        super(operator);
    }

    /**
     * like查询
     */
    @Override
    public ZenCondition like(String key, String keyword) {
        if(Strings.isNullOrEmpty(keyword)) {
            return this;
        }
        // Example: keyword "ab" becomes "%ab%", which matches the text anywhere in the column;
        // startWith and endWith keep only the trailing or leading wildcard.
        keyword = "%" + keyword + "%";
        return add(key, keyword, ConditionOperator.Like);
    }

    /**
     * 以value开头
     */
    @Override    
    public ZenCondition startWith(String key, String keyword) {
        if(Strings.isNullOrEmpty(keyword)) {
            return this;
        }
        keyword = keyword + "%";
        return add(key, keyword, ConditionOperator.StartWith);
    }

    @Override
    public ZenCondition endWith(String key, String keyword) {
        if(Strings.isNullOrEmpty(keyword)) {
            return this;
        }
        keyword = "%" + keyword;
        return add(key, keyword, ConditionOperator.EndWith);
    }

    @Override
    public ZenCondition in(String key, List<String> ids) {
        if(ids.isEmpty()) {
            return this;
        }
        // Example: ids [a, b] give the value ('a','b'); an empty list adds no term at all.
        String value = "('" + Joiner.on("','").join(ids) + "')";
        return add(key, value, ConditionOperator.In);
    }

    @Override
    public ZenCondition notIn(String key, List<String> ids) {
        if(ids.isEmpty()) {
            return this;
        }
        String value = "('" + Joiner.on("','").join(ids) + "')";
        return add(key, value, ConditionOperator.NotIn);
    }
}
