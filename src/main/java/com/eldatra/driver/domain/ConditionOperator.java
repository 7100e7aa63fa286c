package com.eldatra.driver.domain;

/**
 * Operators of a condition: the SQL expression each one renders (the column in place of %s, the
 * value as one `?` parameter) and its Mongo query operator.
 */
public enum ConditionOperator {
    Eq("`%s` = ?", "$eq", true),

    Greater("`%s` > ?", "$gt", true),

    Lesser("`%s` < ?", "$lt", true),

    Like("`%s` LIKE ?", "$regex", false),

    StartWith("`%s` LIKE ?", "$regex", false),

    EndWith("`%s` LIKE ?", "$regex", false),

    /**
     * The value is one text such as ('a','b') (see MysqlCondition.in), bound as a single
     * parameter: the row matches when that text holds the column value in quotes.
     */
    In("INSTR(?, CONCAT('''', `%s`, '''')) > 0", "$in", false),

    NotIn("INSTR(?, CONCAT('''', `%s`, '''')) = 0", "$nin", false);

    private final String sql;
    private final String mongo;
    /**
     * True when the value is compared as the column's own type (number or text); the other
     * operators always compare text.
     */
    private final boolean typed;

    ConditionOperator(String sql, String mongo, boolean typed) {
        this.sql = sql;
        this.mongo = mongo;
        this.typed = typed;
    }

    public String sqlExpr(String column) {
        return String.format(sql, column);
    }

    public String getMongo() {
        return mongo;
    }

    public boolean isTyped() {
        return typed;
    }
}
