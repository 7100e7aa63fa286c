package com.eldatra.driver.domain;

import com.eldatra.util.GsonUtil;
import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * One condition of a ZenCondition: column name, value, operator, and whether the value is text
 * or a number.
 */
@Data
@AllArgsConstructor
public class ConditionVO {
    private String name;
    private Object value;
    private ConditionOperator operator;
    private boolean string;

    /**
     * The SQL expression, with the value as one `?` parameter, e.g. `title` LIKE ?
     */
    public String sqlExpr() {
        return operator.sqlExpr(name);
    }

    /**
     * The Mongo query value as JSON text, e.g. {$eq:"abc"}, {$gt:10}, {$regex:"^abc"}, {$in:["a","b"]}.
     */
    public String mgValue() {
        String text;
        switch (operator) {
            case In:
            case NotIn:
                text = GsonUtil.instance().toJson(value);
                break;
            case StartWith:
                text = quote("^" + value);
                break;
            case EndWith:
                text = quote(value + "$");
                break;
            default:
                text = literal();
        }
        return "{" + operator.getMongo() + ":" + text + "}";
    }

    // null, a quoted text, or a number, which like the SQL parameter must be a long
    private String literal() {
        if (value == null) return "null";
        if (string) return quote(value);
        return String.valueOf(Long.parseLong(value.toString()));
    }

    // a quoted JSON string, with backslashes and quotes escaped
    private static String quote(Object value) {
        return "\"" + value.toString().replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
