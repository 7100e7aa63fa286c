package com.eldatra.driver.domain;

import com.google.common.base.Strings;
import com.eldatra.ZenData;
import com.eldatra.ZenEnvironment;
import com.eldatra.domain.ZenUser;
import com.sylemex.kit.StringKit;
import lombok.Data;

import java.util.ArrayList;
import java.util.List;

/**
 * An API definition (api.json, or table `api` in dev), served at /{type}/{name}.json.
 */
@Data
public class ApiData {
    private static final String ID_KEY = "_id";

    /**
     * InputVO.from / ConditionExprVO.from: the value comes from the request (1, the default) or
     * from the logged-in user (2).
     */
    private static final int FROM_SERVER = 2;

    private String name;

    /**
     * The action: select, count, get, put, patch or delete
     */
    private String type;

    private String tableName;

    /**
     * 0 for everyone, otherwise a login is needed
     */
    private int role;

    private List<InputVO> params = new ArrayList<>();

    private WhereVO where = new WhereVO();

    private OrderVO order = new OrderVO();

    private List<String> outputs;

    /**
     * A silent API answers a write without a message
     */
    private boolean slient;

    /**
     * The table the last prepare ran against
     */
    private Table table;

    public void prepare(ZenData data, ZenUser user, boolean isNew) {
        prepare(data, user, isNew, ZenEnvironment.getTable(tableName));
    }

    /**
     * Fills the values of the params and of the where part, typing the params by the table's
     * columns. A new record gets an _id when the request has none; it is put back into data so
     * the outputs can return it.
     */
    public void prepare(ZenData data, ZenUser user, boolean isNew, Table table) {
        this.table = table;
        if (isNew && Strings.isNullOrEmpty(data.get(ID_KEY))) {
            data.put(ID_KEY, StringKit.objectId());
        }
        for (InputVO param : params) {
            Column column = table == null ? null : table.column(param.getName());
            if (column != null) {
                param.setType(column.getType());
            }
            param.setValue(valueOf(param.getName(), param.getFrom(), data, user));
        }
        for (ConditionExprVO expr : where.getValues()) {
            expr.setValue(valueOf(expr.getColumn(), expr.getFrom(), data, user));
        }
    }

    private String valueOf(String name, Integer from, ZenData data, ZenUser user) {
        if (from == null || from != FROM_SERVER) {
            return data.get(name);
        }
        if (user == null) return null;
        switch (name) {
            case "uid":
                return user.getUid();
            case "nick":
                return user.getNick();
            default:
                return null;
        }
    }

    /**
     * The first params' check message, or null when all values pass.
     */
    public String checkType() {
        for (InputVO param : params) {
            String message = param.check();
            if (message != null) return message;
        }
        return null;
    }

    /**
     * The value of the param of this name, null when there is none.
     */
    public String fieldValueByName(String name) {
        for (InputVO param : params) {
            if (param.getName().equals(name)) return param.getValue();
        }
        return null;
    }

    /**
     * The record's _id: the _id param, otherwise the _id of the where part.
     */
    public String primary() {
        String id = fieldValueByName(ID_KEY);
        if (id != null) return id;
        for (ConditionExprVO expr : where.getValues()) {
            if (ID_KEY.equals(expr.getColumn())) return expr.getValue();
        }
        return null;
    }

    /**
     * The outputs, or all columns of the table when the API names none.
     */
    public List<String> outputParams() {
        if (outputs != null && !outputs.isEmpty()) return outputs;
        List<String> names = new ArrayList<>();
        if (table != null) {
            for (Column column : table.getColumns()) {
                names.add(column.getName());
            }
        }
        return names;
    }
}
