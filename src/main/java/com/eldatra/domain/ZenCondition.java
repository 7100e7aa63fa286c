package com.eldatra.domain;

import com.google.common.base.Strings;
import com.mongodb.BasicDBObject;
import com.eldatra.ZenEnvironment;
import com.eldatra.driver.domain.ConditionOperator;
import com.eldatra.driver.domain.ConditionVO;
import com.eldatra.driver.domain.OrderVO;
import com.eldatra.driver.domain.Table;

import java.util.ArrayList;
import java.util.List;

/**
 * Conditions of a query on one table, joined by operator AND or OR, with skip, limit, order and
 * output columns. MysqlCondition and MgCondition build the text operators their way; the storage
 * services render the conditions as SQL or as Mongo JSON.
 */
public abstract class ZenCondition {

    private final String operator;
    private final List<ConditionVO> conditions = new ArrayList<>();
    private final List<OrderVO> orders = new ArrayList<>();
    private Table table;
    private int skip;
    /**
     * Rows read when no limit is given, the services' page maximum
     */
    private int limit = 200;
    private String[] outputs;

    public ZenCondition(String operator) {
        this.operator = operator;
    }

    public abstract ZenCondition like(String key, String keyword);

    public abstract ZenCondition startWith(String key, String keyword);

    public abstract ZenCondition endWith(String key, String keyword);

    public abstract ZenCondition in(String key, List<String> ids);

    public abstract ZenCondition notIn(String key, List<String> ids);

    public ZenCondition eq(String key, String value) {
        return add(key, value, ConditionOperator.Eq);
    }

    public ZenCondition greater(String key, String value) {
        return add(key, value, ConditionOperator.Greater);
    }

    public ZenCondition lesser(String key, String value) {
        return add(key, value, ConditionOperator.Lesser);
    }

    protected ZenCondition add(String key, Object value, ConditionOperator operator) {
        conditions.add(new ConditionVO(key, value, operator, isString(key, operator)));
        return this;
    }

    /**
     * Sets the table by its name; conditions added before it are typed again by its columns.
     */
    public ZenCondition setTable(String tableName) {
        table = ZenEnvironment.getTable(tableName);
        for (ConditionVO conditionVO : conditions) {
            conditionVO.setString(isString(conditionVO.getName(), conditionVO.getOperator()));
        }
        return this;
    }

    // typed operators take the column's type when the table is known, the others compare text
    private boolean isString(String key, ConditionOperator operator) {
        return !operator.isTyped() || table == null || table.isStringColumn(key);
    }

    public Table getTable() {
        return table;
    }

    public ZenCondition skip(int skip) {
        this.skip = skip;
        return this;
    }

    public int getSkip() {
        return skip;
    }

    public ZenCondition limit(int limit) {
        this.limit = limit;
        return this;
    }

    public int getLimit() {
        return limit;
    }

    /**
     * Adds a sort order; an order without a name is left out.
     */
    public ZenCondition addOrder(OrderVO order) {
        if (order != null && !Strings.isNullOrEmpty(order.getName())) {
            orders.add(order);
        }
        return this;
    }

    /**
     * The ORDER BY clause with a leading space, or null without orders.
     */
    public String sqlOrder() {
        return sqlOrder(null);
    }

    /**
     * The ORDER BY clause with each column prefixed by the table alias, or null without orders.
     */
    public String sqlOrder(String alias) {
        if (orders.isEmpty()) return null;
        String prefix = alias == null ? "" : alias + ".";
        List<String> items = new ArrayList<>();
        for (OrderVO order : orders) {
            items.add(prefix + "`" + order.getName() + "`" + (order.getType() == -1 ? " DESC" : " ASC"));
        }
        return " ORDER BY " + String.join(",", items);
    }

    /**
     * The Mongo sort document, or null without orders.
     */
    public BasicDBObject mgOrder() {
        if (orders.isEmpty()) return null;
        BasicDBObject sort = new BasicDBObject();
        for (OrderVO order : orders) {
            sort.put(order.getName(), order.getType() == -1 ? -1 : 1);
        }
        return sort;
    }

    /**
     * Limits the columns a select returns.
     */
    public ZenCondition outputs(String... names) {
        this.outputs = names;
        return this;
    }

    public String[] getOutputs() {
        return outputs;
    }

    public List<ConditionVO> getConditions() {
        return conditions;
    }

    public String getOperator() {
        return operator;
    }

    public boolean isEmpty() {
        return conditions.isEmpty();
    }
}
