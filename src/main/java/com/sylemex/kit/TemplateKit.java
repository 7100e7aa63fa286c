package com.sylemex.kit;

import com.eldatra.ZenEnvironment;
import com.eldatra.dal.DBHelper;
import com.eldatra.dal.TemplateMapper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads templates from the template table (a row per template_id and app_name, where skins and
 * sites use their id as app_name) or from the res folder of the app. The JSON column data of a
 * row holds the scul data of the page, whose keys are also its block ids.
 */
public class TemplateKit {

    private static final Logger log = LoggerFactory.getLogger(TemplateKit.class);

    /**
     * A template of the current app: from the database in dev, from disk otherwise.
     */
    public static String load(String file) {
        if (ZenEnvironment.isDev()) {
            return loadFromDB(file, ZenEnvironment.getAppName());
        }
        return loadFromDisk(file);
    }

    public static String loadFromDB(String file, String app) {
        return TemplateMapper.i().getContent(file, app);
    }

    /**
     * Reads &lt;path&gt;/res/&lt;file&gt; as UTF-8; null when it does not exist.
     */
    public static String loadFromDisk(String file) {
        Path path = Paths.get(ZenEnvironment.getPath(), "res", file);
        if (!Files.isRegularFile(path)) {
            return null;
        }
        try {
            return new String(Files.readAllBytes(path), StandardCharsets.UTF_8);
        } catch (IOException e) {
            log.error(path.toString(), e);
            return null;
        }
    }

    /**
     * The template stored under a skin or site id.
     */
    public static String loadSkin(String id, String file) {
        return loadFromDB(file, id);
    }

    /**
     * The scul data (JSON) of a skin template or of a template of the current app; null when
     * there is none.
     */
    public static String loadData(String parent, String file, boolean isSkin) {
        return getData(file, isSkin ? parent : ZenEnvironment.getAppName());
    }

    public static Map<String, Object> getSkinBlocks(String skinId, String file) {
        return GsonKit.parseMap(getData(file, skinId));
    }

    public static Map<String, Object> getTemplateBlocks(String file) {
        return GsonKit.parseMap(getData(file, ZenEnvironment.getAppName()));
    }

    private static String getData(String templateId, String appName) {
        String sql = "select data from template where template_id=? AND app_name=?";
        DBHelper dbHelper = new DBHelper();
        PreparedStatement pst = dbHelper.getStatement(sql);
        ResultSet rs = null;
        try {
            pst.setString(1, templateId);
            pst.setString(2, appName);
            rs = pst.executeQuery();
            if (rs.next()) {
                return rs.getString(1);
            }
        } catch (SQLException e) {
            dbHelper.close(e);
        } finally {
            dbHelper.close(rs);
        }
        return null;
    }

}
