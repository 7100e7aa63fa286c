/*
 * Holds a left join between two tables: the field on each side, the right table's name, and a
 * condition for each side, where the left condition carries the left table.
 */
package com.eldatra.driver.domain;

import com.eldatra.domain.ZenCondition;
import lombok.Data;

/**
 * <p>
 * 多表联查时的左联合条件封装
 * </p>
 */
@Data
public class LeftJoinCondition {
    // 左侧关联字段名，一般使用主键 _id
    private String leftField;

    // 右侧表关联的字段 _id
    private String rightField;

    // 右侧表名
    private String rightTable;

    // 左侧对应表的condition，包含表名
    private ZenCondition leftCondition;

    // 右侧表对应的condition，此属性可以不设置
    private ZenCondition rightCondition;

    /**
     * The right table comes first in the arguments. The right condition stays unset until setRight
     * is called.
     */
    public LeftJoinCondition(String rightTable, String leftField,String rightField, ZenCondition leftCondition)
    {
        this.leftField = leftField;
        this.rightField = rightField;
        this.rightTable = rightTable;
        this.leftCondition = leftCondition;
    }

    public LeftJoinCondition setRight(ZenCondition condition)
    {
        this.rightCondition = condition;
        return this;
    }

    /**
     * Writes into leftCondition, so a condition must have been given.
     */
    public void leftTable(String tableName)
    {
        this.leftCondition.setTable(tableName);
    }

}
