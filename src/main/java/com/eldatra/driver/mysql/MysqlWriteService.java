/*
 * Writes rows to MySQL: put inserts, the patch methods update, and the delete methods remove rows.
 * Each builds SQL with ? placeholders, binds values through setStatmentParam with a string flag
 * taken from the table's column types or from the condition, and runs one executeUpdate on a new
 * DBHelper. Placeholders are numbered across the whole statement: SET values come first and where
 * values follow, so the binding order must match the order in which the SQL text was built. SQL
 * errors close the helper with the exception and return an error result; ApiData inputs flagged by
 * isSlient get a SILENT action instead of a message.
 */
package com.eldatra.driver.mysql;

import com.google.common.base.Joiner;
import com.eldatra.ZenData;
import com.eldatra.ZenEnvironment;
import com.eldatra.ZenResult;
import com.eldatra.dal.DBHelper;
import com.eldatra.domain.ZenAction;
import com.eldatra.domain.ZenCondition;
import com.eldatra.driver.IWriteService;
import com.eldatra.driver.StorageBase;
import com.eldatra.driver.domain.ApiData;
import com.eldatra.driver.domain.Column;
import com.eldatra.driver.domain.ConditionExprVO;
import com.eldatra.driver.domain.ConditionVO;
import com.eldatra.driver.domain.InputVO;
import com.eldatra.driver.domain.Table;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * 将数据写入MySQL
 */
public class MysqlWriteService extends StorageBase implements IWriteService {

    /**
     * 记录新增数据
     */
    @Override
    public ZenResult put(ApiData input) {

        // Each input adds one column and one ? in the same order. Inputs a, b build
        // (`a`,`b`)VALUES(?,?), and a is bound at 1, b at 2.
        List<String> fields = new ArrayList<>();
        List<String> placeholder = new ArrayList<>();
        List<InputVO> inputs = input.getParams();

        String tableName = input.getTableName();
        Table table = input.getTable();

        for(InputVO vo : inputs) {
            placeholder.add("?");
            fields.add(vo.getName());
        }

        String sql = "INSERT INTO `" + tableName + "`(`" + Joiner.on("`,`").join(fields) + "`)VALUES(" + Joiner.on(',').join(placeholder) + ")";

        DBHelper dbHelper = new DBHelper();
        PreparedStatement prepStmt = dbHelper.getStatement(sql);

        try {
            for(int i = 0; i < inputs.size(); i++) {
                InputVO vo = inputs.get(i);

                // 设置不同类型字段数据
                setStatmentParam(i + 1, vo.getValue(), table.isStringColumn(vo.getName()), prepStmt);
            }
            prepStmt.executeUpdate();
        } catch (SQLException e) {
            dbHelper.close(e);
            return ZenResult.error(e.getMessage());
        } finally {
            dbHelper.close();
        }

        if(input.isSlient()) {
            return ZenResult.success().setAction(ZenAction.SILENT);
        }
        return ZenResult.success("保存成功");
    }

    /**
     * 更新数据
     * @param tableName 表名
     * @param data 属性值集合
     * @param where 条件
     */
    @Override
    public ZenResult patch(String tableName, ZenData data, ZenCondition where) {

        List<String> fields = new ArrayList<>();
        // An unknown table returns fail, with the table name in the message.
        Table table = ZenEnvironment.getTable(tableName);
        if(table == null) {
            return ZenResult.fail(tableName + "表不存在");
        }

        List<Column> columns = new ArrayList<>();
        for(String key : data.getKeys()) {
            Column column = table.column(key);
            // a column without a type is neither set nor bound
            if(column != null && column.getType() != null) {
                // The value is stored on the Column returned by the table and read back when
                // binding, so columns keeps only the keys that passed the type check.
                column.setValue(data.get(key));
                columns.add(column);
            }
        }

        for(Column clm : columns) {
            fields.add("`" + clm.getName() +"`=?");
        }

        String sql = "UPDATE `" + tableName + "` SET " + Joiner.on(',').join(fields) + " WHERE " + conditionToSQL(where);

        DBHelper dbHelper = new DBHelper();
        PreparedStatement prepStmt = dbHelper.getStatement(sql);

        // 计数器
        int fieldIndx = 0;
        try {
            // When this loop ends, fieldIndx equals the number of SET columns, and the where
            // values continue from there.
            for(fieldIndx = 0; fieldIndx < columns.size(); fieldIndx++) {
                int idx = fieldIndx + 1;
                Column clm = columns.get(fieldIndx);
                // 设置不同类型字段数据
                setStatmentParam(idx, clm.getValue(), table.isStringColumn(clm.getName()), prepStmt);
            } 
            // 条件字段值           
            List<ConditionVO> conditions = where.getConditions();
            for (int i = 0; i < conditions.size(); i++) {
                ConditionVO condition = conditions.get(i);               
                // Example: with two SET columns, the first condition value goes to position 3, the
                // next to 4.
                int idx = i + fieldIndx + 1;
                setStatmentParam(idx, condition.getValue(), condition.isString(), prepStmt);
            }
            prepStmt.executeUpdate();
        } catch (SQLException sqlex) {
            dbHelper.close(sqlex);
            return ZenResult.error(sqlex.getMessage());
        } finally {
            dbHelper.close();
        }
        return ZenResult.success("保存成功！");        
    }

    /**
     * 根据条件修改指定字段值
     */
    @Override
    public ZenResult patch(ApiData input) {

        List<String> fields = new ArrayList<>();
        List<InputVO> inputVoes = input.getParams();
        for(InputVO vo : inputVoes) {
            fields.add("`" + vo.getName() +"`=?");
        }

        String tableName = input.getTableName();
        Table table = ZenEnvironment.getTable(tableName);

        // The where text comes from ApiData. Its values come from getValues in the same order,
        // each typed by the table column its expression names.
        String sql = "UPDATE `" + tableName + "` SET " + Joiner.on(',').join(fields) + " WHERE " + input.getWhere().SQL();
        List<ConditionExprVO> wheres = input.getWhere().getValues();

        DBHelper dbHelper = new DBHelper();
        PreparedStatement prepStmt = dbHelper.getStatement(sql);

        // 计数器
        int fieldIndx = 0;
        try {
            for(fieldIndx = 0; fieldIndx < inputVoes.size(); fieldIndx++) {
                int idx = fieldIndx + 1;
                InputVO vo = inputVoes.get(fieldIndx);
                // 设置不同类型字段数据
                setStatmentParam(idx, vo.getValue(), table.isStringColumn(vo.getName()), prepStmt);
            } 
            for (int i = 0; i < wheres.size(); i++) {
                ConditionExprVO condOpt = wheres.get(i);               
                // The offset continues after the SET placeholders, as in the other patch: three
                // inputs put the first where value at position 4.
                int idx = i + fieldIndx + 1;
                setStatmentParam(idx, condOpt.getValue(), table.isStringColumn(condOpt.getColumn()), prepStmt);
            }
            prepStmt.executeUpdate();
        } catch (SQLException sqlex) {
            dbHelper.close(sqlex);
            return ZenResult.error(sqlex.getMessage());
        } finally {
            dbHelper.close();
        }

        if(input.isSlient()) {
            return ZenResult.success().setAction(ZenAction.SILENT);
        }
        return ZenResult.success("保存成功");        
    }    

    /**
     * 根据条件删除数据
     */
    @Override
    public ZenResult delete(String tableName, ZenCondition condition) {

        // conditionToSQL writes the placeholders and setStatmentConditionByTable fills them from
        // the same condition, so both read its conditions in one order.
        String sql = "DELETE FROM `" + tableName + "` WHERE " + conditionToSQL(condition);

        DBHelper dbHelper = new DBHelper();
        PreparedStatement prepStmt = dbHelper.getStatement(sql);
        try {

            // 设置表条件参数
            setStatmentConditionByTable(condition, prepStmt);            
            prepStmt.executeUpdate();
        } catch (SQLException e) {
            dbHelper.close(e);
            return ZenResult.error(e.getMessage());
        } finally {
            dbHelper.close();
        }

        return ZenResult.success();
    }

    /**
     * 删除数据
     */
    @Override
    public ZenResult delete(ApiData input) {
        // The where text and its bound values both come from the ApiData, through
        // setStatmentCondition, before the update runs.
        String sql = "DELETE FROM `" + input.getTableName() + "` WHERE " + input.getWhere().SQL();

        DBHelper dbHelper = new DBHelper();
        PreparedStatement prepStmt = dbHelper.getStatement(sql);
        try {

            // 设置表条件参数
            setStatmentCondition(input, prepStmt);
            prepStmt.executeUpdate();
        } catch (SQLException e) {
            dbHelper.close(e);
            return ZenResult.error(e.getMessage());
        } finally {
            dbHelper.close();
        }

        if(input.isSlient()) {
            return ZenResult.success().setAction(ZenAction.SILENT);
        }
        return ZenResult.success("删除成功");
    }
}
