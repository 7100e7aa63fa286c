/*
 * Reads rows from MySQL tables for the storage layer. Each query method builds a SQL string from
 * backquoted column and table names plus an optional where part, and takes a PreparedStatement
 * from a new DBHelper. Condition values are bound through the StorageBase helpers, and rows are
 * mapped into ZenResult data keyed by column name. Values are read by 1-based position, so the
 * output list order must match the SELECT list. On SQLException the helper is closed with the
 * exception and an error result, or 0 for aggregates, is returned; the finally blocks close the
 * result set on every path.
 */
package com.eldatra.driver.mysql;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.eldatra.ZenEnvironment;
import com.eldatra.ZenResult;
import com.eldatra.dal.DBHelper;
import com.eldatra.domain.ZenCondition;
import com.eldatra.driver.IReadService;
import com.eldatra.driver.StorageBase;
import com.eldatra.driver.domain.ApiData;
import com.eldatra.driver.domain.Column;
import com.eldatra.driver.domain.ConditionVO;
import com.eldatra.driver.domain.LeftJoinCondition;
import com.eldatra.driver.domain.OrderVO;
import com.eldatra.driver.domain.Table;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * MySQL读服务实现
 */
public class MysqlReadService extends StorageBase implements IReadService {

    /**
     * 获取指定列数据
     */
    @Override
    public ZenResult get(ApiData param) {
        List<String> outputs = param.outputParams();

        // Only the first matching row is wanted. The where text comes from ApiData, and its
        // placeholders are filled by setStatmentCondition before execution.
        String sql = "SELECT `" + Joiner.on("`,`").join(outputs) + "` FROM `" + param.getTableName() + "` WHERE " + param.getWhere().SQL() + " LIMIT 1";

        DBHelper dbHelper = new DBHelper();
        PreparedStatement prepStmt = dbHelper.getStatement(sql);

        ResultSet rset = null;
        ZenResult result = ZenResult.success();

        try {

            // 设置参数
            setStatmentCondition(param, prepStmt);

            rset = prepStmt.executeQuery();
            // With LIMIT 1 this loop runs at most once; when nothing matches, the result stays a
            // bare success with no column keys.
            while (rset.next()) {

                for (int i = 0; i < outputs.size(); i++) {
                    result.put(outputs.get(i), rset.getObject(i+1));
                }
            }
        } catch (SQLException e) {
            dbHelper.close(e);
            return ZenResult.error(e.getMessage());
        } finally {
            dbHelper.close(rset);
        }

        return result;
    }

    /**
     * 获取实体扩展列数据
     * @param _id 实体主键
     * @param tableName 表名
     */
    @Override
    public ZenResult extend(String _id, String tableName) {
        // A null column list yields fail; otherwise only the extend columns are fetched for that
        // id through getById.
        List<String> clms = getExtendColumns(tableName);
        if(clms == null) {
            return ZenResult.fail();
        }
        return getById(clms, _id, tableName);
    }

    /**
     * 获取实体数据
     * @param _id 实体id
     * @param tableName 表名
     * @return 实体属性集合
     */
    @Override
    public ZenResult get(String _id, String tableName) {
        // Unknown table names give fail. Otherwise every declared column is selected in table
        // order, so getById can map the result by position.
        Table table = ZenEnvironment.getTable(tableName);
        if(table == null) {
            return ZenResult.fail();
        }
        List<String> clms = new ArrayList<>();
        for(Column column : table.getColumns()) {
            clms.add(column.getName());
        }
        return getById(clms, _id, tableName);
    }

    /**
     * 获取统计结果
     */
    @Override
    public long count(ApiData apiData) {
        // without a where part the whole table is counted
        String sql = "SELECT count(`_id`) FROM `" + apiData.getTableName() + "`" + (apiData.getWhere().SQL() == null ? "" : " WHERE " + apiData.getWhere().SQL());
        // Binding through setStatmentCondition must happen before executeQuery, because the where
        // text may hold placeholders taken from the same ApiData.
        DBHelper dbHelper = new DBHelper();
        PreparedStatement prepStmt = dbHelper.getStatement(sql);
        ResultSet rset = null;
        try {
            // 设置参数
            setStatmentCondition(apiData, prepStmt);
            rset = prepStmt.executeQuery();
            // An aggregate normally yields one row; the check only covers the no-row case by
            // returning 0.
            if(!rset.next()) {
                return 0;
            }
            return rset.getLong(1);
        } catch (SQLException e) {
            dbHelper.close(e);
            return 0;
        } finally {
            dbHelper.close(rset);
        }
    }

    @Override
    public long count(String tableName) {
        String sql = "SELECT count(`_id`) FROM `" + tableName + "`";
        return computer(sql);
    }

    @Override
    public long count(String tableName, ZenCondition where) {
        // An empty condition skips the WHERE clause entirely and counts the whole table through
        // the parameterless helper.
        if(where.isEmpty()) {
            return count(tableName);
        }
        String sql = "SELECT count(`_id`) FROM `" + tableName + "` WHERE " + this.conditionToSQL(where);
        return computer(sql, where);
    }

    @Override
    public long sum(String column, String tableName) {
        // The sum is read back as a long, so fractional sums lose their fraction; a sum over no
        // rows is SQL NULL, which getLong reads as 0.
        String sql = "SELECT sum(`" + column + "`) FROM `" + tableName + "`";
        return computer(sql);
    }

    @Override
    public long sum(String column, String tableName, ZenCondition where) {
        String sql = "SELECT sum(`" + column + "`) FROM `" + tableName + "` WHERE " + this.conditionToSQL(where);
        return computer(sql, where);
    }

    /**
     * Runs a single-value aggregate with no parameters and returns the first column of the first
     * row as a long. SQL errors also return 0, after closing the helper with the exception.
     */
    private long computer(String sql) {
        DBHelper dbHelper = new DBHelper();
        PreparedStatement prepStmt = dbHelper.getStatement(sql);
        ResultSet rset = null;
        try {
            rset = prepStmt.executeQuery();
            if(!rset.next()) {
                return 0;
            }
            return rset.getLong(1);
        } catch (SQLException e) {
            dbHelper.close(e);
            return 0;
        } finally {
            dbHelper.close(rset);
        }
    }

    /**
     * Same as the one-argument form, but first binds the condition's values through
     * setStatmentConditionByTable, in the order conditionToSQL wrote their placeholders.
     */
    private long computer(String sql, ZenCondition where) {
        DBHelper dbHelper = new DBHelper();
        PreparedStatement prepStmt = dbHelper.getStatement(sql);
        ResultSet rset = null;
        try {
            // 设置参数
            setStatmentConditionByTable(where, prepStmt);
            rset = prepStmt.executeQuery();
            if(!rset.next()) {
                return 0;
            }
            return rset.getLong(1);
        } catch (SQLException e) {
            dbHelper.close(e);
            return 0;
        } finally {
            dbHelper.close(rset);
        }
    }

    /**
     * @param table 表名
     * @param ids 获取指定ID数据
     */
    @Override
    public ZenResult selectByIds(String table, String[] ids) {
        // 返回字段处理
        List<String> outputs = getColumnsWithoutExtend(table);

        // 每个ID一个占位符，无ID时保持空字符串匹配
        String placeholders = ids.length == 0 ? "''" : Joiner.on(',').join(Collections.nCopies(ids.length, "?"));
        // Example: ids {a, b, c} give in (?,?,?), and a, b, c are bound at positions 1 to 3; at
        // most 100 rows are returned whatever the number of ids.
        String sql = "SELECT `" + Joiner.on("`,`").join(outputs) + "` FROM `" + table + "` WHERE `_id` in (" + placeholders + ") LIMIT 100";

        ZenResult result = ZenResult.success();

        DBHelper dbHelper = new DBHelper();
        PreparedStatement prepStmt = dbHelper.getStatement(sql);
        ResultSet rset = null;
        try {
            // With no ids this binds nothing, which matches the literal '' that carries no
            // placeholder.
            for (int i = 0; i < ids.length; i++) {
                prepStmt.setString(i + 1, ids[i]);
            }
            rset = prepStmt.executeQuery();
            return result.setData(selectResult(outputs, rset));
        } catch (SQLException e) {
            dbHelper.close(e);
            return ZenResult.error(e.getMessage());
        } finally {
            dbHelper.close(rset);
        }
    }


    @Override
    public ZenResult select(String tableName, ZenCondition where) {
        return select(tableName, null, where);
    }

    @Override
    public ZenResult select(String tableName, List<String> outputs, ZenCondition where) {

        // 输出字段处理
        if(where.getOutputs() != null) {
            // Outputs set on the condition take precedence over the outputs argument; when both
            // are absent, all non-extend columns of the table are selected.
            outputs = Arrays.asList(where.getOutputs());
        }
        if(outputs == null)
            outputs = getColumnsWithoutExtend(tableName);


        String sql = "SELECT `" + Joiner.on("`,`").join(outputs) + "` FROM `" + tableName + "`";

        // 条件处理
        String condition = conditionOnSQL(where);
        // 排序
        String sqlOrder = where.sqlOrder();

        // The condition string is only tested for emptiness here. The WHERE text itself is rebuilt
        // by conditionToSQL, and its values are bound by setStatmentConditionByTable in the same
        // order.
        if(!Strings.isNullOrEmpty(condition)) {
            sql += " WHERE " + this.conditionToSQL(where);
        }
        if(sqlOrder != null) {
            sql += sqlOrder;
        }
        // MySQL LIMIT offset,count: with skip 20 and limit 10, rows 21 to 30 are returned.
        sql += " LIMIT " + where.getSkip() + "," + where.getLimit();

        ZenResult result = ZenResult.success();

        DBHelper dbHelper = new DBHelper();
        PreparedStatement prepStmt = dbHelper.getStatement(sql);
        ResultSet rset = null;

        try {

            // 设置参数
            setStatmentConditionByTable(where, prepStmt);

            rset = prepStmt.executeQuery();
            return result.setData(selectResult(outputs, rset));
        } catch (SQLException e) {
            dbHelper.close(e);
            return ZenResult.error(e.getMessage());
        } finally {
            dbHelper.close(rset);
        }
    }
    

    @Override
    public ZenResult select(String tableName, int page, int pageSize) {
        return select(tableName,null, page, pageSize);
    }

    @Override
    public ZenResult select(String tableName, List<String> outputs, int page, int pageSize) {

        if(outputs == null)
            outputs = getColumnsWithoutExtend(tableName);
        // page is zero-based: page 2 with pageSize 10 skips 20 rows. Unlike getList, pageSize is
        // used as given, with no maxSize clamp.
        int skip = page * pageSize;
        String sql = "SELECT `" + Joiner.on("`,`").join(outputs) + "` FROM `" + tableName + "` LIMIT " + skip + "," + pageSize;

        DBHelper dbHelper = new DBHelper();
        PreparedStatement prepStmt = dbHelper.getStatement(sql);
        ResultSet rset = null;
        try {
            rset = prepStmt.executeQuery();
            return ZenResult.success().setData(selectResult(outputs, rset));
        } catch (SQLException e) {
            dbHelper.close(e);
            return ZenResult.error(e.getMessage());
        } finally {
            dbHelper.close(rset);
        }
    }
    

    @Override
    public ZenResult getList(ApiData param, int page, int pageSize) {
        
        // pageSize is clamped to maxSize before the offset is computed. If maxSize were 100, page
        // 3 with a requested 500 would skip 300 rows and return up to 100.
        if(pageSize > maxSize)
            pageSize = maxSize;
            
        int skip = page * pageSize;

        List<String> outputs = param.outputParams();
        String tableName = param.getTableName();
        // A null where text means no filter; the same null check later decides whether any
        // parameters are bound.
        String conditionStr = param.getWhere().SQL();

        String sql = "SELECT `" + Joiner.on("`,`").join(outputs) + "` FROM `" + tableName + "`";

        if(conditionStr != null) {            
            sql += " WHERE " + param.getWhere().SQL();
        }


        OrderVO orderVO = param.getOrder();
        // 排序 -1=DESC,1=ASC
        if(orderVO != null && !Strings.isNullOrEmpty(orderVO.getName())) {
            // Only -1 and 1 produce an ORDER BY; any other type leaves the rows unordered.
            if(orderVO.getType() == -1)
                sql += " ORDER By `" + orderVO.getName() + "` DESC";
            if(orderVO.getType() == 1)
                sql += " ORDER By `" + orderVO.getName() + "` ASC";
        }

        // 分页
        sql += " LIMIT " + skip + "," + pageSize;

        ZenResult result = ZenResult.success();

        DBHelper dbHelper = new DBHelper();
        PreparedStatement prepStmt = dbHelper.getStatement(sql);
        ResultSet rset = null;
        try {

            // 设置参数
            if(conditionStr != null) {         
                // Binding is skipped when there is no where text, since the statement then carries
                // no condition placeholders.
                setStatmentCondition(param, prepStmt);  
            }           
            rset = prepStmt.executeQuery();
            List<Object> data = new ArrayList<>();
            // Rows are mapped the same way selectResult does, with one HashMap per row keyed by
            // output name.
            while (rset.next()) {
                Map<String, Object> item = new HashMap<>();
                for (int i = 0; i < outputs.size(); i++) {
                    item.put(outputs.get(i), rset.getObject(i+1));
                }
                data.add(item);
            }
            return result.setData(data);
        } catch (SQLException e) {
            dbHelper.close(e);
            return ZenResult.error(e.getMessage());
        } finally {
            dbHelper.close(rset);
        }
    }    

    /**
     * 获取查询结果
     */
    private List<Object> selectResult(List<String> columns, ResultSet rset) throws SQLException {

        // Each row becomes a map from column name to the value read at that 1-based position, so
        // columns must list exactly the selected expressions, in order. A duplicated name keeps
        // the later value.
        List<Object> result = new ArrayList<>();
        while (rset.next()) {
            Map<String, Object> item = new HashMap<>();                
            for (int i = 0; i < columns.size(); i++) {
                item.put(columns.get(i), rset.getObject(i+1));                
            }          
            result.add(item);
        }  
        return result;
    }

    @Override
    public ZenResult leftJoin(String table, LeftJoinCondition join) {
        // Builds a single LEFT JOIN query. The right condition filters inside the ON clause and
        // the left condition in WHERE. Rows are paged and ordered by the left condition, and each
        // row also gets the joined row's _id.
        ZenCondition left = join.getLeftCondition();
        ZenCondition right = join.getRightCondition();
        // 输出字段处理
        List<String> outputs = null;
        if(left.getOutputs() != null) {
            outputs = Arrays.asList(left.getOutputs());
        }        
        if(outputs == null)
            outputs = getColumnsWithoutExtend(table);
        String rightTable = join.getRightTable();
        // the right condition is typed by the right table's columns, and its columns prefixed with it
        right.setTable(rightTable);
        // The count-shaped SQL is built first and then reused. Replacing count(*) with the column
        // list turns it into the data query, so both share the join, the conditions and the
        // parameter order.
        String countSql = "SELECT count(*) FROM `" + table + "` LEFT JOIN `" + rightTable + "` on " + table + "." + join.getLeftField() + "=" + rightTable + "." + join.getRightField();
        String conditionLeft = conditionOnSQL(left);
        String conditionRight = conditionOnSQL(right);
        // the right condition narrows the joined rows, the left one the rows returned
        if(conditionRight != null) {
            countSql += " AND " + conditionRight;
        }
        if(conditionLeft != null) {
            countSql += " WHERE " + conditionLeft;
        }
        // Example: table a, outputs [x, y] and right table b give `a`.`x`,`a`.`y`,b._id as
        // _source. _source is NULL for left rows that found no right match.
        String sql = countSql.replace("count(*)", "`" + table + "`.`" + Joiner.on("`,`" + table + "`.`").join(outputs) + "`," + rightTable + "._id as _source");
        // 排序
        String sqlOrder = left.sqlOrder(table);
        if(sqlOrder != null) {
            sql += sqlOrder;
        }
        sql += " LIMIT " + left.getSkip() + "," + left.getLimit();
        // Right-condition values are bound before left ones because the right condition text
        // appears first, in the ON clause, ahead of the WHERE.
        List<ConditionVO> conditions = new ArrayList<>(right.getConditions());
        conditions.addAll(left.getConditions());

        DBHelper dbHelper = new DBHelper();
        PreparedStatement prepStmt = dbHelper.getStatement(sql);
        ResultSet rset = null;
        try {
            for(int i = 0; i < conditions.size(); i++) {
                ConditionVO condition = conditions.get(i);
                setStatmentParam(i + 1, condition.getValue(), condition.isString(), prepStmt);
            }
            rset = prepStmt.executeQuery();
            // _source is appended to a copy, so selectResult reads the extra last column into its
            // own key without changing outputs.
            List<String> columns = new ArrayList<>(outputs);
            columns.add("_source");
            return ZenResult.success().setData(selectResult(columns, rset));
        } catch (SQLException e) {
            dbHelper.close(e);
            return ZenResult.error(e.getMessage());
        } finally {
            dbHelper.close(rset);
        }
    }    

    /**
     * 根据主键获取数据
     * @param fields 字段
     * @param _id 主键
     * @param tableName 数据表名
     */
    private ZenResult getById(List<String> fields, String _id, String tableName) {
        // Fetches one row by _id with the given columns, in order. When no row matches, the
        // success result carries no column keys.
        String sql = "SELECT `" + Joiner.on("`,`").join(fields) + "` FROM `" + tableName + "` WHERE `_id`=? LIMIT 1";

        DBHelper dbHelper = new DBHelper();
        PreparedStatement prepStmt = dbHelper.getStatement(sql);
        ResultSet rset = null;
        ZenResult result = ZenResult.success();

        try {
            // 设置参数
            prepStmt.setString(1, _id);

            rset = prepStmt.executeQuery();
            if(rset.next()) {
                for (int i = 0; i < fields.size(); i++) {
                    result.put(fields.get(i), rset.getObject(i+1));
                }
            }
        } catch (SQLException e) {
            dbHelper.close(e);
            return ZenResult.error(e.getMessage());
        } finally {
            dbHelper.close(rset);
        }
        return result;
    }
}
