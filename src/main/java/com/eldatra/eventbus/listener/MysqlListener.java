/*
 * Brings the MySQL schema in line with the table definitions held by ZenEnvironment whenever a
 * DbEventModel is posted on the event bus. execute lists the existing tables with getTables. Each
 * defined table is then either created from its column list, or passed to changeTable, which
 * compares each column with the desc output from getTableColumns and issues ADD COLUMN or CHANGE
 * COLUMN. Every statement runs through dbExecute on a fresh DBHelper, and ZenUserHelper.resetRoot
 * runs after all tables are handled.
 */
package com.eldatra.eventbus.listener;

import com.google.common.base.Joiner;
import com.google.common.eventbus.Subscribe;
import com.eldatra.ZenEnvironment;
import com.eldatra.ZenUserHelper;
import com.eldatra.dal.DBHelper;
import com.eldatra.driver.domain.Column;
import com.eldatra.driver.domain.Table;
import com.eldatra.eventbus.domain.DbEventModel;
import com.eldatra.eventbus.domain.MysqlColumn;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

// 执行同步
public class MysqlListener {

	/**
	 * Guava EventBus calls this for each posted DbEventModel; the event's contents are never read,
	 * so it only triggers a full pass. When no table definitions are loaded it returns before
	 * touching the database or resetRoot.
	 */
	@Subscribe
	public void execute(DbEventModel dbEvent) {
		
		List<Table> tables = ZenEnvironment.getTables();
		if (tables == null) {
			return;
		}

		List<String> tableNames = getTables();

		for (Table table : tables) {
			boolean isCreate = true;
			String current = table.getName();
			// A table counts as existing if SHOW TABLES returned its name exactly or in lower
			// case, e.g. a definition named Order matches an existing order; otherwise it is
			// created.
			for (String tableName : tableNames) {
				if (current.equals(tableName)
						|| current.toLowerCase().equals(tableName)) {
					isCreate = false;
					break;
				}
			}

			if (isCreate) {
				createTable(table);
			} else {
				changeTable(table);
			}
		}

		ZenUserHelper.resetRoot();
	}

	private void createTable(Table table) {

		List<String> columns = new ArrayList<>();
		for (Column column : table.getColumns()) {
			columns.add("`" + column.getName() + "`" + column.getDBType()
					+ column.getDBDefValue());
		}

		// The key always names _id, so the CREATE only succeeds if the definition includes a
		// column of that name; no other key or index is created here.
		columns.add("PRIMARY KEY (_id)");
		String sql = "CREATE TABLE `"
				+ table.getName()
				+ "`("
				+ Joiner.on(',').join(columns)
				+ ") DEFAULT CHARSET=utf8 COLLATE utf8_general_ci";
		dbExecute(sql);
	}

	private void changeTable(Table table) {

		List<MysqlColumn> columns = getTableColumns(table.getName());

		for (Column column : table.getColumns()) {

			// isNew encodes the match: 0 means no column of that name exists, 1 means the name
			// exists with a different type, 2 means both name and type match and nothing is done.
			int isNew = 0;
			for (MysqlColumn mysqlColumn : columns) {
				if (mysqlColumn.getName().equals(column.getName())) {
					// The desc type was lowercased and trimmed, and the comparison is exact, e.g.
					// existing varchar(32) against a definition of varchar(64) gives 1 and a
					// CHANGE COLUMN.
					isNew = mysqlColumn.getType().equals(column.getDBType()) ? 2
							: 1;
					break;
				}
			}

			if (isNew == 2) {
				continue;
			}

			if (isNew == 0) {
				String sql = "ALTER TABLE `" + table.getName() + "` ADD COLUMN "
						+ "`" + column.getName() + "`" + " " + column.getDBType()
						+ column.getDBDefValue();
				dbExecute(sql);
			}

			if (isNew == 1) {
				// The same name is given as old and new name, so only type and default are
				// redefined; columns present in MySQL but absent from the definition are never
				// dropped.
				String sql = "ALTER TABLE `" + table.getName() + "` CHANGE COLUMN "
						+ "`" + column.getName() + "`" + " "
						+ "`" + column.getName() + "`" + " " + column.getDBType()
						+ column.getDBDefValue();
				dbExecute(sql);
			}
		}

	}

	private List<MysqlColumn> getTableColumns(String tableName) {
		List<MysqlColumn> columns = new ArrayList<>();

		// desc returns Field, Type, Null, Key, Default and Extra, so columns 1, 2 and 5 give the
		// name, type and default.
		String sql = "desc `" + tableName + "`";
		DBHelper dbHelper = new DBHelper();
		PreparedStatement statement = dbHelper.getStatement(sql);
		ResultSet resultSet = null;
		try {
			resultSet = statement.executeQuery();
			while (resultSet.next()) {
				MysqlColumn column = new MysqlColumn();
				column.setName(resultSet.getString(1).trim());
				column.setType(resultSet.getString(2).toLowerCase().trim());
				column.setDefValue(resultSet.getString(5));
				columns.add(column);
			}
		} catch (SQLException e) {
			// On SQLException the helper is closed with the exception and the columns read so far
			// are returned, possibly none.
			dbHelper.close(e);
		} finally {
			dbHelper.close(resultSet);
		}

		return columns;
	}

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
	 * Returns the trimmed table names of the connection's current database; after a failure the
	 * list may be empty or partial, and execute then treats the missing tables as new.
	 */
	private List<String> getTables() {
		List<String> result = new ArrayList<>();
		String sql = "show tables";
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
