/*
 * Turns an API's where expressions into three query forms: SQL text with one `?` per expression, a
 * Mongo filter parsed from JSON text built here, and a ZenCondition from ZenConditionKit. All
 * three read the same operator field. The Mongo and ZenCondition forms treat only the exact text
 * OR as OR and any other value as AND, while SQL() puts the operator text itself between the
 * expressions.
 */
package com.eldatra.driver.domain;

import com.google.common.base.Joiner;
import com.mongodb.BasicDBObject;
import com.eldatra.ZenConditionKit;
import com.eldatra.ZenEnvironment;
import com.eldatra.domain.ZenCondition;
import lombok.Data;
import org.bson.conversions.Bson;

import java.util.ArrayList;
import java.util.List;

/**
 * The where part of an API: its expressions, joined by operator AND or OR.
 */
@Data
public class WhereVO {
    private static final String OR = "OR";

    private String operator = "AND";
    private List<ConditionExprVO> values = new ArrayList<>();

    /**
     * The SQL condition with one `?` per expression, in the order of getValues(); null when there
     * is no expression.
     */
    public String SQL() {
        if (values.isEmpty()) return null;
        List<String> exprs = new ArrayList<>();
        for (ConditionExprVO expr : values) {
            exprs.add(expr.getOperator().sqlExpr(expr.getColumn()));
        }
        // Example: a with Eq and b with Greater, joined by AND, give `a` = ? AND `b` > ?, and the
        // caller binds the values in that same order.
        return Joiner.on(" " + operator + " ").join(exprs);
    }

    /**
     * The Mongo filter, typed by the columns of the table; null when there is no expression.
     */
    public Bson MgCondition(String tableName) {
        int size = values.size();
        if (size == 0) return null;
        Table table = ZenEnvironment.getTable(tableName);
        String[] conds = new String[size];
        for (int i = 0; i < size; i++) {
            ConditionExprVO expr = values.get(i);
            ConditionOperator op = expr.getOperator();
            // This is the same typing rule as ZenCondition's: only Eq, Greater and Lesser on a
            // LONG or DATE column of a known table write the value as a number, which mgValue
            // parses as a long.
            boolean isString = !op.isTyped() || table == null || table.isStringColumn(expr.getColumn());
            ConditionVO conditionVO = new ConditionVO(expr.getColumn(), expr.getValue(), op, isString);
            // The column name goes into the JSON unquoted, so it has to be a name that
            // BasicDBObject.parse accepts as a bare key.
            conds[i] = "{" + expr.getColumn() + ":" + conditionVO.mgValue() + "}";
        }
        String bson;
        // A single expression is used as the filter itself; two expressions joined by OR give, for
        // example, {$or:[{a:{$eq:"x"}},{b:{$gt:5}}]}.
        if (size == 1) {
            bson = conds[0];
        } else if (OR.equals(operator)) {
            bson = "{$or:[" + String.join(",", conds) + "]}";
        } else {
            bson = "{$and:[" + String.join(",", conds) + "]}";
        }
        return BasicDBObject.parse(bson);
    }

    /**
     * The expressions as a ZenCondition of the current database.
     */
    public ZenCondition zenCondition() {
        ZenCondition condition = OR.equals(operator) ? ZenConditionKit.Or() : ZenConditionKit.And();
        for (ConditionExprVO expr : values) {
            String column = expr.getColumn();
            String value = expr.getValue();
            // Eq, and any operator without its own case, goes to eq with the same column and
            // value.
            switch (expr.getOperator()) {
                case Greater:
                    condition.greater(column, value);
                    break;
                case Lesser:
                    condition.lesser(column, value);
                    break;
                case Like:
                    condition.like(column, value);
                    break;
                case StartWith:
                    condition.startWith(column, value);
                    break;
                case EndWith:
                    condition.endWith(column, value);
                    break;
                default:
                    condition.eq(column, value);
            }
        }
        return condition;
    }
}
