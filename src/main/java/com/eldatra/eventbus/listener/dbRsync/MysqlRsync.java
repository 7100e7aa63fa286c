/*
 * Brings a MySQL schema in line with a list of table definitions. Existing table names are read
 * once with SHOW TABLES. For each definition, the code either builds a CREATE TABLE from its
 * columns, or reads the live columns with DESC and then adds missing ones or redefines those whose
 * type differs. Columns that exist only in the database are left untouched. Every statement opens
 * its own DBHelper, and SQL errors are passed to DBHelper.close(e) instead of being thrown here.
 */
package com.eldatra.eventbus.listener.dbRsync;

import com.google.common.base.Joiner;
import com.eldatra.dal.DBHelper;
import com.eldatra.driver.domain.Column;
import com.eldatra.driver.domain.Table;
import com.eldatra.eventbus.domain.DbColumn;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class MysqlRsync {

	public void execute(List<Table> tables) {
		List<String> tableNames = getTables();
		for (Table table : tables) {
			//检查数据表是否存在？
			boolean isCreate = true;
			String current = table.getName();
			for (String tableName : tableNames) {
				// A definition matches on its exact name or its lower-cased form; for example, a
				// definition named Users matches a listed users.
				if (current.equals(tableName) || current.toLowerCase().equals(tableName)) {
					isCreate = false;
					break;
				}
			}
			if (isCreate) {
				//创建表
				createTable(table);
			} else {
				changeTable(table);
			}
		}
	}

	/**
	 * 新建数据表
	 *
	 * @param table
	 */
	private void createTable(Table table) {
		List<String> columns = new ArrayList<String>();
		for (Column column : table.getColumns()) {
			columns.add("`" + column.getName() + "`" + column.dbType() + column.dbDefValue());
		}
		// Each definition is expected to include an _id column, which becomes the primary key.
		columns.add("PRIMARY KEY (_id)");
		String sql = "CREATE TABLE `" + table.getName() + "`(" + Joiner.on(',').join(columns) + ") DEFAULT CHARSET=utf8mb4 COLLATE utf8mb4_unicode_ci";
		dbExecute(sql);
	}

	private void changeTable(Table table) {
		//先获取更新数据表字段数据
		List<DbColumn> columns = getTableColumns(table.getName());
		for (Column column : table.getColumns()) {
			//保存是否为更新操作。2=不变，1=更新，0=添加
			int isNew = 0;
			for (DbColumn dbColumn : columns) {
				// Column names are compared case-sensitively.
				if (!dbColumn.getName().equals(column.getName())) {
					continue;
				}
				//存在该字段，需要比对字段类型及长度
				if (dbColumn.getType().equals(column.dbType())) {
					isNew = 2;
				} else {
					isNew = 1;
				}
				break;
			}
			if (isNew == 2) {
				continue;
			}
			//添加一列
			if (isNew == 0) {
				String sql = "ALTER TABLE `" + table.getName() + "` ADD COLUMN `" + column.getName() + "` " + column.dbType()
					+ column.dbDefValue();
				dbExecute(sql);
			}
			//更新一列
			if (isNew == 1) {
				// CHANGE COLUMN with identical old and new names keeps the name and only redefines
				// the type and default.
				String sql = "ALTER TABLE `" + table.getName() + "` CHANGE COLUMN `" + column.getName() + "` `" + column.getName() + "` " + column.dbType()
					+ column.dbDefValue();
				dbExecute(sql);
			}
		}
	}

	/**
	 * 获取现在数据库表结构
	 *
	 * @param tableName
	 * @return
	 */
	private List<DbColumn> getTableColumns(String tableName) {
		List<DbColumn> columns = new ArrayList<DbColumn>();
		String sql = "desc `" + tableName + "`";
		DBHelper dbHelper = new DBHelper();
		PreparedStatement statement = dbHelper.getStatement(sql);
		ResultSet resultSet = null;
		try {
			resultSet = statement.executeQuery();
			while (resultSet.next()) {
				DbColumn column = new DbColumn();
				// DESC result columns used here: 1 is Field, 2 is Type, 5 is Default.
				column.setName(resultSet.getString(1).trim());
				column.setType(resultSet.getString(2).toLowerCase().trim());
				//默认值
				column.setDefValue(resultSet.getString(5));
				columns.add(column);
			}
		} catch (SQLException e) {
			// On error the columns collected so far are returned, possibly none.
			dbHelper.close(e);
			return columns;
		} finally {
			dbHelper.close(resultSet);
		}
		return columns;
	}

	/**
	 * 执行创建、更新表结构
	 * CRETAE，ALTER
	 * @param sql
	 */
	private void dbExecute(String sql) {
		DBHelper dbHelper = new DBHelper();
		PreparedStatement statement = dbHelper.getStatement(sql);
		try {
			statement.execute();
		} catch (SQLException e) {
			dbHelper.close(e);
		} finally {
			dbHelper.close();
		}
	}

	/**
	 * 获取数据库所有数据表
	 *
	 * @return
	 */
	private List<String> getTables() {
		// On error an empty or partial list is returned, and any definition missing from it goes
		// to createTable.
		List<String> result = new ArrayList<String>();
		String sql = "show tables;";
		DBHelper dbHelper = new DBHelper();
		PreparedStatement statement = dbHelper.getStatement(sql);
		ResultSet resultSet = null;
		try {
			resultSet = statement.executeQuery();
			while (resultSet.next()) {
				result.add(resultSet.getString(1).trim());
			}
		} catch (SQLException e) {
			dbHelper.close(e);
		} finally {
			dbHelper.close(resultSet);
		}
		return result;
	}

}
