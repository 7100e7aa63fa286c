/*
 * Reads single text values from the template table for an app, through one shared instance created
 * in the static initializer. Each query gets its own DBHelper statement, and the first column of
 * the first row is returned. Null comes back when no row matches or when an SQLException is handed
 * to DBHelper.close.
 */
package com.eldatra.dal;

import com.eldatra.ZenEnvironment;

import java.sql.ResultSet;
import java.sql.SQLException;

public class TemplateMapper {
    private static TemplateMapper instance;
    static {
        instance = new TemplateMapper();
    }
    public static final String DB_CONFIG_NAME = "_dbConfig_";

    public static TemplateMapper i(){
        return instance;
    }

    final static String listColumns = "template_id,uid,stype,addtime,update_time,update_uid";
    private TemplateMapper(){

    }

    public String getDbConfig(String appName){
        // The literal template id in this query is the same text as DB_CONFIG_NAME.
        String sql = "select content from template where template_id='_dbConfig_' AND app_name=? LIMIT 1";
        var dbHelper = new DBHelper();
        var pst = dbHelper.getStatement(sql);
        ResultSet rs = null;

        try {
            pst.setString(1, appName);
            rs = pst.executeQuery();
            if(rs.next())
                return rs.getString(1);
        } catch (SQLException e) {
            dbHelper.close(e);
        }finally{
            // This also runs after the return inside try, so the result set is passed to close on
            // every path, including when it is still null.
            dbHelper.close(rs);
        }

        return null;
    }

    public String getContent(String templateId, String appName){
        // The selected column name comes from ZenEnvironment.dbColumn() and is joined into the SQL
        // text, while the template id and app name are bound parameters.
        String sql = "select "+ZenEnvironment.dbColumn()+" from template where template_id=? AND app_name=?";

        var dbHelper = new DBHelper();
        var pst = dbHelper.getStatement(sql);
        ResultSet rs = null;

        try {
            pst.setString(1, templateId);
            pst.setString(2, appName);
            rs = pst.executeQuery();
            if(rs.next())
                return rs.getString(1);
        } catch (SQLException e) {
            dbHelper.close(e);
        }finally{
            dbHelper.close(rs);
        }

        return null;
    }
}
