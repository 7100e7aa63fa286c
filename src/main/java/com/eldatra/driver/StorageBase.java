/*
 * Shared helpers for the SQL and MongoDB drivers. They resolve a table's columns from
 * ZenEnvironment and split them by the extension index. They bind condition values onto a
 * PreparedStatement by position, and turn a ZenCondition into SQL text, a BSON filter or a $match
 * stage. SQL text and statement binding walk the same condition list, so placeholders and bound
 * values line up only when both come from one unchanged list.
 */
package com.eldatra.driver;

import com.google.common.base.Joiner;
import com.mongodb.BasicDBObject;
import com.eldatra.ZenEnvironment;
import com.eldatra.domain.ZenCondition;
import com.eldatra.driver.domain.ApiData;
import com.eldatra.driver.domain.Column;
import com.eldatra.driver.domain.ConditionExprVO;
import com.eldatra.driver.domain.ConditionVO;
import com.eldatra.driver.domain.Table;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class StorageBase {

    /**
     * Column index value that puts a column in the extension set; both column getters compare
     * against it.
     */
    private static final int extendIndex = 2;
    protected final int maxSize = 200;
    private static final String AND = "AND";

    /**
     * Returns null for an unknown table. An extend table gives every column name; any other table
     * gives only the columns whose index equals extendIndex.
     */
    protected List<String> getExtendColumns(String tableName){
        Table table = ZenEnvironment.getTable(tableName);
        if (table == null) return null;
        List<String> clms = new ArrayList<>();
        if (table.isExtend()){
            for (Column column: table.getColumns()) {
                clms.add(column.getName());
            }
        } else {
            for (Column column : table.getColumns()) {
                if (column.getIndex() == extendIndex) {
                    clms.add(column.getName());
                }
            }
        }
        return clms;
    }

    /**
     * Every column whose index differs from extendIndex, whatever isExtend says; returns null for
     * an unknown table.
     */
    protected List<String> getColumnsWithoutExtend(String tableName){
        Table table = ZenEnvironment.getTable(tableName);
        if (table == null) return null;
        List<String> clms = new ArrayList<>();
        for (Column column: table.getColumns()) {
            if (column.getIndex() != extendIndex){
                clms.add(column.getName());
            }
        }
        return clms;
    }

    /**
     * Binds values at 1-based positions in list order, so the first condition fills the first '?';
     * ConditionVO.isString picks the binding type.
     */
    protected void setStatmentConditionByTable(ZenCondition condition, PreparedStatement statement) throws SQLException {
        List<ConditionVO> conditionVOList = condition.getConditions();
        for (int i = 0; i < conditionVOList.size(); i++){
            ConditionVO conditionVO = conditionVOList.get(i);
            setStatmentParam(i + 1, conditionVO.getValue(), conditionVO.isString(), statement);
        }
    }

    protected void setStatmentCondition(ApiData apiData, PreparedStatement statement) throws SQLException {
        List<ConditionExprVO> params = apiData.getWhere().getValues();
        // the table prepare ran against: another app's one in ZenStorageEngine.executeWithDaily
        Table table = apiData.getTable();
        for (int i = 0; i < params.size(); i++){
            ConditionExprVO exprVO = params.get(i);
            setStatmentParam(i + 1, exprVO.getValue(), table.isStringColumn(exprVO.getColumn()), statement);
        }
    }

    /**
     * Strings are bound as text, with null kept as SQL NULL. Other values are bound as a long:
     * null becomes 0 and anything else is parsed from toString, so "42" binds 42 while "4.2" or
     * "abc" throws NumberFormatException.
     */
    protected void setStatmentParam(int index, Object value, boolean isString, PreparedStatement statement) throws SQLException {
        if (isString) {
            statement.setString(index, value == null ? null : value.toString());
        } else if(value == null){
            statement.setLong(index,0);
        } else {
            statement.setLong(index,Long.valueOf(value.toString()));
        }
    }

    /**
     * Joins each condition's SQL expression with the operator padded by spaces, so two conditions
     * under AND give "e1 AND e2"; an empty list gives an empty string.
     */
    protected String conditionToSQL(ZenCondition condition){
        List<String> exprs = new ArrayList<>();
        for (ConditionVO conditionVO: condition.getConditions()){
            exprs.add(conditionVO.sqlExpr());
        }
        return Joiner.on(" " + condition.getOperator() + " ").join(exprs);
    }

    /**
     * Returns null when there are no conditions. The condition's table must be set because its
     * name qualifies each column: table user and column age pass "user`.`age".
     */
    protected String conditionOnSQL(ZenCondition condition){
        List<ConditionVO> conditions = condition.getConditions();
        if (conditions.size() == 0) return null;
        List<String> exprs = new ArrayList<>();
        String table = condition.getTable().getName();
        for (ConditionVO conditionVO: conditions){
            // the prefix goes on the column inside the expression (In renders as INSTR(?, ...))
            exprs.add(conditionVO.getOperator().sqlExpr(table + "`.`" + conditionVO.getName()));
        }

        return Joiner.on(" " + condition.getOperator() + " ").join(exprs);
    }

    /**
     * Builds one $match stage from name:mgValue pairs joined by commas and parses it. The operator
     * is not read, so all conditions sit in one document; returns null when there are none.
     */
    protected BasicDBObject getMatch(ZenCondition condition) {
        List<ConditionVO> conditionVOList = condition.getConditions();
        int size = conditionVOList.size();
        if (size == 0) return null;
        String[] matchs = new String[size];
        for (int i = 0; i < size; i++){
            ConditionVO conditionVO = conditionVOList.get(i);
            matchs[i] = conditionVO.getName() + ":" + conditionVO.mgValue();
        }
        String bson = "{$match:{" + String.join(",", matchs)+ "}}";
        return BasicDBObject.parse(bson);
    }

    protected BasicDBObject conditionToBson(ZenCondition condition){
        List<ConditionVO> conditionVOList = condition.getConditions();
        int size = conditionVOList.size();
        if (size == 0) return null;
        String[] conds = new String[size];
        for (int i = 0; i < size; i++){
            ConditionVO conditionVO = conditionVOList.get(i);
            conds[i] = String.format("{%s:%s}", conditionVO.getName(),
                    conditionVO.mgValue());
        }
        String bson ;
        // A single condition is used bare. Otherwise the operator must equal "AND" exactly to give
        // $and; any other value, lowercase "and" included, gives $or.
        if (size == 1) {
            bson = conds[0];
        } else {
            if (condition.getOperator().equals(AND)){
                bson = "{$and:[" + String.join(",", conds) + "]}";
            } else {
                bson = "{$or:[" + String.join(",", conds) + "]}";
            }
        }

        return BasicDBObject.parse(bson);
    }
}
