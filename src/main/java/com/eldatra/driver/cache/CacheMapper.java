/*
 * Keeps cache entries as rows of the `cache` table, using a new DBHelper for each statement. A
 * row's expire_time is now() plus the given seconds and is checked when the row is read. get
 * deletes an expired row itself, and set deletes the key's old row before inserting the new one.
 */
package com.eldatra.driver.cache;

import com.eldatra.dal.DBHelper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Cache in the table `cache` (cache_id, content, expire_time in epoch seconds).
 */
public class CacheMapper implements ICache {

    /**
     * The constructor is private, so I() always returns this one instance.
     */
    private static final CacheMapper instance = new CacheMapper();

    private CacheMapper() {
    }

    public static CacheMapper I() {
        return instance;
    }

    /**
     * Connections go back to DBHelper's pool after each statement, so nothing is held here.
     */
    @Override
    public void close() {
    }

    /**
     * An expired row reads as a miss and is deleted.
     */
    @Override
    public String get(String key) {
        String sql = "SELECT `content`,`expire_time` FROM `cache` WHERE `cache_id`=?";
        DBHelper dbHelper = new DBHelper();
        PreparedStatement statement = dbHelper.getStatement(sql);
        ResultSet resultSet = null;
        boolean expired = false;
        try {
            statement.setString(1, key);
            resultSet = statement.executeQuery();
            if (!resultSet.next()) {
                return null;
            }
            // A row still counts as live in the second it expires: with expire_time 100 and now
            // 100, the content is returned.
            if (resultSet.getLong(2) >= now()) {
                return resultSet.getString(1);
            }
            expired = true;
        } catch (SQLException e) {
            // A failed query goes to close(e) and then falls through to return null, so a read
            // error counts as a miss.
            dbHelper.close(e);
        } finally {
            dbHelper.close(resultSet);
        }
        // The delete runs only after the finally block has closed this statement's resources,
        // because remove opens its own DBHelper.
        if (expired) {
            remove(key);
        }
        return null;
    }

    /**
     * Replaces any row of the key (DELETE then INSERT, for MariaDB and SQLite alike).
     */
    @Override
    public void set(String key, String value, int seconds) {
        remove(key);
        String sql = "INSERT INTO `cache`(`cache_id`,`content`,`expire_time`) VALUES(?,?,?)";
        DBHelper dbHelper = new DBHelper();
        PreparedStatement statement = dbHelper.getStatement(sql);
        try {
            statement.setString(1, key);
            statement.setString(2, value);
            // Example: 60 seconds at now 1000 stores 1060, and get returns the value until now
            // passes 1060.
            statement.setLong(3, now() + seconds);
            statement.executeUpdate();
        } catch (SQLException e) {
            dbHelper.close(e);
        } finally {
            dbHelper.close();
        }
    }

    @Override
    public void remove(String key) {
        String sql = "DELETE FROM `cache` WHERE `cache_id`=?";
        DBHelper dbHelper = new DBHelper();
        PreparedStatement statement = dbHelper.getStatement(sql);
        try {
            statement.setString(1, key);
            statement.executeUpdate();
        } catch (SQLException e) {
            dbHelper.close(e);
        } finally {
            dbHelper.close();
        }
    }

    /**
     * Whole seconds since the epoch; the integer division drops the milliseconds to match the unit
     * of expire_time.
     */
    private static long now() {
        return System.currentTimeMillis() / 1000;
    }
}
