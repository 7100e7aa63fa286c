package com.eldatra.eventbus.listener.dbRsync;

import com.google.common.base.Joiner;
import com.eldatra.dal.DBHelper;
import com.eldatra.driver.domain.Column;
import com.eldatra.driver.domain.DataType;
import com.eldatra.driver.domain.Table;
import com.eldatra.eventbus.domain.DbColumn;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class SqliteRsync {

	public void execute(List<Table> tables) {
		List<String> tableNames = getTables();
		for (Table table : tables) {
			//检查数据表是否存在？
			boolean isCreate = true;
			String current = table.getName();
			for (String tableName : tableNames) {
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
			// A space separates name and type here, and no charset clause is appended to the
			// table.
			columns.add("`" + column.getName() + "` " + getType(column) + column.dbDefValue());
		}
		columns.add("PRIMARY KEY (_id)");
		String sql = "CREATE TABLE `" + table.getName() + "`(" + Joiner.on(',').join(columns) + ");";
		dbExecute(sql);
	}

	/**
	 * sqlite的更新数据表
	 *
	 * @param table
	 */
	private void changeTable(Table table) {
		List<DbColumn> columns = getTableColumns(table.getName());
		for (Column column : table.getColumns()) {
			//保存是否为更新操作。2=不变，1=类型不同，0=添加
			int isNew = 0;
			for (DbColumn dbColumn : columns) {
				if (!dbColumn.getName().equals(column.getName())) {
					continue;
				}
				//存在该字段，需要比对字段类型及长度
				if (dbColumn.getType().equals(getType(column))) {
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
				// In SQLite the COLUMN keyword is optional, and the new column is appended at the
				// end of the table.
				String sql = "ALTER TABLE `" + table.getName() + "` ADD `" + column.getName() + "` " + getType(column)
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
		String sql = "PRAGMA  table_info(`" + tableName + "`)";
		DBHelper dbHelper = new DBHelper();
		PreparedStatement statement = dbHelper.getStatement(sql);
		ResultSet resultSet = null;
		try {
			resultSet = statement.executeQuery();
			while (resultSet.next()) {
				DbColumn column = new DbColumn();
				column.setName(resultSet.getString(2).trim());
				column.setType(resultSet.getString(3).trim());
				//默认值
				column.setDefValue(resultSet.getString(5));
				columns.add(column);
			}
		} catch (SQLException e) {
			dbHelper.close(e);
			return columns;
		} finally {
			dbHelper.close(resultSet);
		}
		return columns;
	}

	/**
	 * Maps the definition's type and length to a SQLite type string, so the create, add and
	 * compare paths all use one spelling.
	 */
	private String getType(Column column) {
		return DataType.getSqliteType(column.getType(), column.getLength());
	}

	/**
	 * 执行创建、更新表结构
	 * CRETAE，ALTER
	 *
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
		List<String> result = new ArrayList<String>();
		// The ordering does not affect matching, since execute scans the whole list for each
		// definition.
		String sql = "select name from sqlite_master where type='table' order by name;";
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
