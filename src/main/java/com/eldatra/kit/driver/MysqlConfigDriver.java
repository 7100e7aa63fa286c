/*
 * Stores configuration lists as JSON in a database column, one list per app row or per site row,
 * chosen by isApp. Each method loads the list for key through ConfigKit and edits the entry
 * matching name. Then update serializes the whole list and writes it back with one UPDATE. As the
 * checks in set show, PRIVATE entries take a single OptionValue and GROUP entries hold a list of
 * options.
 */
package com.eldatra.kit.driver;

import com.sylemex.kit.GsonKit;
import com.eldatra.dal.DBHelper;
import com.eldatra.kit.ConfigKit;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * mysql 系统配置 实现
 */
public class MysqlConfigDriver implements IConfigDriver {

    /**
     * 添加一项配置
     * @param key
     * @param name
     * @param title
     * @param type
     * @param isApp
     * @return
     */
    @Override
    public boolean add(String key, String name, String title, int type, boolean isApp) {
        List<ConfigVO> data;
        if(isApp) data = ConfigKit.selectByApp(key);
        else data = ConfigKit.selectBySite(key);
        ConfigVO configVO = get(data, name);
        // A name already in the list returns false without touching the database.
        if(null != configVO) return false;
        configVO = new ConfigVO();
        configVO.setType(type);
        configVO.setTitle(title);
        configVO.setName(name);
        data.add(configVO);
        update(data, key, isApp);
        return true;
    }

    /**
     * 删除一项配置
     * @param key
     * @param name
     * @param isApp
     */
    @Override
    public void remove(String key, String name, boolean isApp) {
        List<ConfigVO> data;
        if(isApp) data = ConfigKit.selectByApp(key);
        else data = ConfigKit.selectBySite(key);
        // The index loop removes the first entry with this name and stops, so the list is not
        // changed while it is still being walked. update runs even when nothing matched, writing
        // the same list back.
        for(int i = 0; i < data.size(); i++){
            ConfigVO configVO = data.get(i);
            if(configVO.getName().equals(name)){
                data.remove(i);
                break;
            }
        }
        update(data,key,isApp);
    }

    @Override
    public void set(String key, String name, OptionValue value, boolean isApp) {
        List<ConfigVO> data;
        if(isApp) data = ConfigKit.selectByApp(key);
        else data = ConfigKit.selectBySite(key);
        ConfigVO configVO = get(data,name);
        // A value is stored only on an existing PRIVATE entry; a missing name or a GROUP entry
        // writes nothing.
        if(null == configVO || configVO.getType() != PRIVATE) return;
        configVO.setValue(value);
        update(data, key, isApp);
    }

    @Override
    public void set(String key, String name, ConfigOptionVO optionVO, boolean isApp) {
        List<ConfigVO> data;
        if(isApp) data = ConfigKit.selectByApp(key);
        else data = ConfigKit.selectBySite(key);
        ConfigVO configVO = get(data,name);
        // Appending one option needs an existing GROUP entry; otherwise the row is not updated.
        if(null == configVO || configVO.getType() != GROUP) return;
        configVO.addOption(optionVO);
        update(data, key, isApp);
    }

    @Override
    public void set(String key, String name, List<ConfigOptionVO> optionVOS, boolean isApp) {
        List<ConfigVO> data;
        if(isApp) data = ConfigKit.selectByApp(key);
        else {
            data = ConfigKit.selectBySite(key);
            // A site with no stored list gets a new one here so the group can be added; the app
            // branch uses the list as returned.
            if(null == data) data = new ArrayList<>();
        }
        ConfigVO configVO = get(data,name);
        // A new name creates a GROUP entry holding the given options, while an existing entry has
        // its options replaced whatever its type.
        if(null == configVO){
            configVO = new ConfigVO();
            configVO.setType(GROUP);
            configVO.setName(name);
            configVO.setOptions(optionVOS);
            data.add(configVO);
        }else{
            configVO.setOptions(optionVOS);
        }
        update(data, key, isApp);
    }

    private ConfigVO get(List<ConfigVO> configs, String name){
        // Names are compared case-sensitively and the first match is returned.
        for(ConfigVO configVO : configs){
            if(configVO.getName().equals(name)) return configVO;
        }
        return null;
    }

    private void update(List<ConfigVO> data, String key, boolean isApp){
        String sql;
        // App rows are matched by name and site rows by _id, so key must be an app name or a site
        // id to agree with isApp. limit 1 caps the change at one row.
        if(isApp) sql = "update app set config=? where name=? limit 1";
        else sql = "update site set config=? where _id=? limit 1";
        DBHelper dbHelper = new DBHelper();
        PreparedStatement statement = dbHelper.getStatement(sql);
        try {
            // The JSON replaces the whole config column; parameter 1 is the JSON and parameter 2
            // the key.
            statement.setString(1, GsonKit.stringify(data));
            statement.setString(2, key);
            statement.executeUpdate();
        } catch (SQLException e) {
            // On SQLException the helper is closed with the exception and again in finally;
            // nothing is rethrown, so callers get no failure signal.
            dbHelper.close(e);
        }finally {
            dbHelper.close();
        }
    }
}
