/*
 * Loads API and mix definitions from JSON files under the environment path into ApiCache, and
 * serves them back by a "type/name" path. Outside dev mode the files are read once by init and
 * lookups use the cache alone. In dev mode no files are loaded, and a lookup that misses the cache
 * queries the api table instead. selectConfig separately reads every key/content row of the config
 * table for one app. Callers reach the single instance through i().
 */
package com.eldatra.dal;

import com.sylemex.kit.GsonKit;
import com.google.common.base.Strings;
import com.eldatra.ZenData;
import com.eldatra.ZenEnvironment;
import com.eldatra.cache.ApiCache;
import com.eldatra.driver.domain.ApiData;
import com.eldatra.driver.mix.domain.MixDO;

import java.io.File;
import java.io.FileInputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ApiMapper {

    private static final Logger log = LoggerFactory.getLogger(ApiMapper.class);


    /**
     * Created eagerly when the class loads; the private constructor keeps this the only instance.
     */
    private static ApiMapper apiMapper = new ApiMapper();

    private ApiMapper(){

    }
    public static ApiMapper i(){
        return apiMapper;
    }

    /**
     * 初始化加载api数据到缓存中
     * @param appName
     */
    public void init(String appName){
        // Dev mode caches nothing, so getApiContent falls back to the database on every miss.
        if(ZenEnvironment.isDev()){//开发环境直接跳过
            return;
        }
        String filePath = ZenEnvironment.getPath() + "/config/api.json";
        File file = new File(filePath);
        // A missing api.json returns early, so mix.json is then skipped as well.
        if (!file.exists()) {
            return;
        }

        // Each API entry is cached under its own name and type.
        loadApi(file,appName,false);

        filePath = ZenEnvironment.getPath() + "/config/mix.json";
        file = new File(filePath);
        if (!file.exists()) {
            return;
        }

        // Mix entries use the fixed type "mix", so getMixDoByName needs paths like "mix/home".
        loadApi(file, appName,true);
    }

    /**
     * The file must hold a JSON array of strings, each itself the JSON of one entry. The raw
     * string is cached rather than the parsed object, so every lookup parses it again. Blank
     * entries and entries that parse to null are skipped. Any exception is logged and ends the
     * loading of the rest of that file.
     */
    private void loadApi(File file,String appName,boolean isMix){
        Long filelength = file.length();
        byte[] filecontent = new byte[filelength.intValue()];
        try {
            FileInputStream in = new FileInputStream(file);
            in.read(filecontent);
            in.close();
            String content = new String(filecontent, "UTF-8");
            String[] apiList = GsonKit.parse(content, String[].class);
            if (apiList == null)
                return;

            for (String api : apiList) {
                if(Strings.isNullOrEmpty(api)){
                    continue;
                }
                if(isMix){
                    MixDO mixDO = GsonKit.parse(api,MixDO.class);
                    if(mixDO!=null) {
                        ApiCache.set(appName, mixDO.getName(), "mix", api);
                    }
                }else {
                    ApiData apiData = GsonKit.parse(api, ApiData.class);
                    if (apiData != null) {
                        ApiCache.set(appName, apiData.getName(), apiData.getType(), api);
                    }
                }
            }
        }catch (Exception e){
            log.error("load api",e);
        }
    }

    /**
     * 按 "type/name" 路径获取 mix 配置
     * @param appName
     * @param path
     * @return
     */
    public MixDO getMixDoByName(String appName,String path){
        // The part before the first slash is the type and the second part is the name, so
        // "mix/home" gives type "mix" and name "home". A path with no slash makes params[1] throw,
        // and parts after a second slash are ignored.
        String[] params = path.split("/");
        String content = getApiContent(appName,params[0],params[1]);
        if(content!=null){
            return GsonKit.parse(content,MixDO.class);
        }
        return null;
    }

    public ApiData getApiByName(String appName,String path){
        String[] params = path.split("/");
        String content = getApiContent(appName, params[0], params[1]);
        if(content!=null){
            return GsonKit.parse(content,ApiData.class);
        }
        return null;
    }

    /**
     * Note the argument order: ApiCache is keyed by appName, name, type, while this method takes
     * appName, type, name.
     */
    private String getApiContent(String appName,String type,String name){
        String content = ApiCache.get(appName,name,type);
        if(content!=null){
            return content;
        }
        // Outside dev mode the cache filled by init is the only source, so a miss returns null.
        if(!ZenEnvironment.isDev()){
            return null;
        }
        String sql = "SELECT `content` FROM api WHERE app_name=? AND name=? AND type=? LIMIT 1";
        DBHelper dbHelper = new DBHelper();
        PreparedStatement statement = dbHelper.getStatement(sql);
        ResultSet resultSet = null;
        try {
            statement.setString(1, appName);
            statement.setString(2, name);
            statement.setString(3, type);
            resultSet = statement.executeQuery();
            if (resultSet.next()) {
                content = resultSet.getString(1);
            }
        } catch (SQLException e) {
            // The SQLException goes to DBHelper and content stays null, because the cache miss
            // above left it null.
            dbHelper.close(e);
        } finally {
            dbHelper.close(resultSet);
        }

        return content;
    }

    /**
     * 查询app的所有配置数据
     * @param appName
     * @return
     */
    public ZenData selectConfig(String appName){
        // Each row is put as key to content. If an SQLException occurs, the ZenData holds only the
        // rows read before it.
        ZenData data = new ZenData();

        String sql = "SELECT `key`,`content` FROM `config` WHERE app_name=?";
        DBHelper dbHelper = new DBHelper();
        PreparedStatement statement = dbHelper.getStatement(sql);
        ResultSet resultSet = null;
        try {
            statement.setString(1, appName);
           resultSet = statement.executeQuery();
            while (resultSet.next()) {
                String key = resultSet.getString(1);
                String val = resultSet.getString(2);
                data.put(key, val);
            }
        } catch (SQLException e) {
            dbHelper.close(e);
        } finally {
            dbHelper.close(resultSet);
        }
        return data;
    }
}
