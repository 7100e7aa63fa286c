package com.eldatra.dal;

import com.sylemex.kit.GsonKit;
import com.google.common.base.Strings;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;
import com.eldatra.ZenEnvironment;
import com.eldatra.domain.ZenApp;
import com.eldatra.kit.driver.ConfigVO;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One statement on a pooled connection. Each instance serves one statement: getStatement takes a
 * connection from the pool, close / close(ResultSet) give it back.
 */
public class DBHelper {

    private static final Logger log = LoggerFactory.getLogger(DBHelper.class);

    private static final String SCHEMA = "/zen.sql";

    private static HikariDataSource dataSource;

    private Connection connection;

    private PreparedStatement statement;

    /**
     * The pool, created on first use: MySQL / MariaDB from the settings jdbc, dbUser and
     * dbPassword, or SQLite in <path>/<appName>.db. The platform schema runs once when it is
     * created.
     */
    public static synchronized HikariDataSource getDatasource() {
        if (dataSource == null) {
            HikariConfig config = new HikariConfig();
            if (ZenEnvironment.isMysqlPerson()) {
                config.setJdbcUrl(ZenEnvironment.get("jdbc"));
                config.setUsername(ZenEnvironment.get("dbUser"));
                config.setPassword(ZenEnvironment.get("dbPassword"));
            } else {
                config.setJdbcUrl("jdbc:sqlite:" + ZenEnvironment.getPath() + "/" + ZenEnvironment.getAppName() + ".db");
            }
            HikariDataSource ds = new HikariDataSource(config);
            createSchema(ds);
            dataSource = ds;
        }
        return dataSource;
    }

    /**
     * Runs the statements of zen.sql (split on ';'); a failing statement is logged and skipped.
     */
    private static void createSchema(HikariDataSource ds) {
        String content;
        try (InputStream in = DBHelper.class.getResourceAsStream(SCHEMA)) {
            content = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            log.error("schema read error", e);
            return;
        }
        try (Connection conn = ds.getConnection(); Statement stmt = conn.createStatement()) {
            for (String sql : content.split(";")) {
                if (sql.isBlank()) {
                    continue;
                }
                try {
                    stmt.execute(sql);
                } catch (SQLException e) {
                    log.error("schema error: " + sql, e);
                }
            }
        } catch (SQLException e) {
            log.error("schema error", e);
        }
    }

    /**
     * The `app` row of this name, its `config` column read as a list of ConfigVO (empty when the
     * column is empty), or null when there is no such row.
     */
    public static ZenApp getApp(String appName) {
        String sql = "select `name`,`config` from `app` where `name`=? limit 1";
        DBHelper dbHelper = new DBHelper();
        PreparedStatement pst = dbHelper.getStatement(sql);
        ResultSet rs = null;
        try {
            pst.setString(1, appName);
            rs = pst.executeQuery();
            if (!rs.next()) {
                return null;
            }
            ZenApp zenApp = new ZenApp();
            zenApp.setName(rs.getString(1));
            String config = rs.getString(2);
            zenApp.setConfigs(Strings.isNullOrEmpty(config) ? new ArrayList<>() : GsonKit.parseList(config, ConfigVO.class));
            return zenApp;
        } catch (SQLException e) {
            dbHelper.close(e);
        } finally {
            dbHelper.close(rs);
        }
        return null;
    }

    /**
     * A statement on a pooled connection. On SQLException it is logged, the connection is given
     * back, and null is returned.
     */
    public PreparedStatement getStatement(String sql) {
        try {
            connection = getDatasource().getConnection();
            statement = connection.prepareStatement(sql);
        } catch (SQLException e) {
            close(e);
        }
        return statement;
    }

    /**
     * Closes the statement and gives the connection back to the pool. A second call does nothing.
     */
    public void close() {
        try {
            if (statement != null) {
                statement.close();
            }
        } catch (SQLException e) {
            log.error("close error", e);
        }
        try {
            if (connection != null) {
                connection.close();
            }
        } catch (SQLException e) {
            log.error("close error", e);
        }
        statement = null;
        connection = null;
    }

    /**
     * Closes the result set (may be null), then the statement and the connection.
     */
    public void close(ResultSet resultSet) {
        if (resultSet != null) {
            try {
                resultSet.close();
            } catch (SQLException e) {
                log.error("close error", e);
            }
        }
        close();
    }

    /**
     * Logs the error and gives the connection back.
     */
    public void close(SQLException e) {
        log.error("sql error", e);
        close();
    }
}
