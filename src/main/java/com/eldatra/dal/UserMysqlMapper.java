/*
 * Implements the same user store over a MySQL `user` table through DBHelper prepared statements,
 * with a per-user cache under uid + "_user". get reads the cache first, getUser fills the cache
 * from any full-row read, and writes and deletes drop the entry. Each method opens its own
 * DBHelper and, on SQLException, passes the exception to dbHelper.close(e) before the finally
 * block closes it. Failed reads then return 0, false or null, depending on the method. Tag filters
 * run in SQL by AND-ing the tag column with a bit value from TagKit.getPositionValue.
 */
package com.eldatra.dal;

import com.sylemex.kit.DateKit;
import com.sylemex.kit.EncryptKit;
import com.sylemex.kit.PatternKit;
import com.sylemex.kit.UUID;
import com.sylemex.mvc.WebContext;
import com.google.common.base.Strings;
import com.eldatra.ZenCache;
import com.eldatra.ZenEnvironment;
import com.eldatra.domain.ZenSite;
import com.eldatra.domain.ZenUser;
import com.eldatra.kit.TagKit;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class UserMysqlMapper implements IUserMapper {

    private static final String cacheSuffix = "_user";

    /**
     * This column order fixes the indexes getUser reads: 1 _id, 2 nick, 3 username, 4 ukey, 5
     * mobile, 6 pwd, 7 mkey, 8 tag, 9 union_id, 10 email. Reordering it breaks every full-row
     * read.
     */
    private static final String listColumns = "`_id`,`nick`,`username`,`ukey`,`mobile`,`pwd`,`mkey`,`tag`,`union_id`,`email`";

    @Override
    public void insert(ZenUser userDO) {
        // The placeholder order (uid, username, mobile, pwd, nick, mkey, ukey, tag, union_id,
        // email) must match the setX indexes below.
        String sql = "INSERT INTO `user`(`_id`,`username`,`mobile`,`pwd`,`nick`,`mkey`,`ukey`,`tag`,`union_id`,`email`)VALUES(?,?,?,?,?,?,?,?,?,?)";
        DBHelper dbHelper = new DBHelper();
        PreparedStatement statement = dbHelper.getStatement(sql);

        try {
            statement.setString(1, userDO.getUid());
            statement.setString(2, userDO.getUsername());
            statement.setString(3, userDO.getMobile());
            statement.setString(4, userDO.getPwd());
            statement.setString(5, userDO.getNick());
            statement.setString(6, userDO.getMkey());
            statement.setString(7, userDO.getUkey());
            // setLong unboxes getTag, so the tag must be non-null here.
            statement.setLong(8, userDO.getTag());
            statement.setString(9, userDO.getUnionId());
            statement.setString(10, userDO.getEmail());
            statement.executeUpdate();
        } catch (SQLException e) {
            dbHelper.close(e);
        } finally {
            dbHelper.close();
        }
    }

    @Override
    public long count() {
        String sql = "select count(*) from `user`";
        DBHelper dbHelper = new DBHelper();
        PreparedStatement statement = dbHelper.getStatement(sql);
        ResultSet resultSet = null;
        try {
            resultSet = statement.executeQuery();
            if (resultSet.next()) {
                return resultSet.getLong(1);
            }
        } catch (SQLException e) {
            dbHelper.close(e);
        } finally {
            dbHelper.close(resultSet);
        }
        // Reached only when the query throws or returns no row.
        return 0L;
    }

    @Override
    public List<ZenUser> select(int start, int size) {
        // Page index to row offset: start 3 with size 20 gives LIMIT 60,20.
        start = start * size;
        // Only four columns are loaded, so these users have no username, pwd or ukey and are not
        // cached.
        String sql = "select _id,union_id,nick,tag from `user` limit " + start + "," + size;
        DBHelper dbHelper = new DBHelper();
        PreparedStatement statement = dbHelper.getStatement(sql);
        ResultSet resultSet = null;
        List<ZenUser> result = new ArrayList<>();
        try {
            resultSet = statement.executeQuery();
            while (resultSet.next()) {
                ZenUser zenUser = new ZenUser();
                zenUser.setUid(resultSet.getString(1));
                zenUser.setUnionId(resultSet.getString(2));
                zenUser.setNick(resultSet.getString(3));
                zenUser.setTag(resultSet.getLong(4));
                result.add(zenUser);
            }
        } catch (SQLException e) {
            dbHelper.close(e);
            // A failed query yields null rather than an empty list; the finally block still closes
            // the result set.
            return null;
        } finally {
            dbHelper.close(resultSet);
        }
        return result;
    }

    @Override
    public List<ZenUser> search(String keyword, int size) {
        if (Strings.isNullOrEmpty(keyword)) {
            return select(0, size);
        }
        // The keyword is wrapped in % for a contains match, e.g. "ann" becomes "%ann%". The same
        // value is bound to both the nick and the username placeholder.
        keyword = "%" + keyword + "%";
        String sql = null;

        // In multi-site mode with a current site, rows come from user_site joined to user and are
        // limited to that site's id, and the tag is the per-site one from user_site. Otherwise the
        // plain query below is used.
        if (ZenEnvironment.isMulti()) {
            ZenSite site = WebContext.get().getZenSite();
            if (site != null) {
                sql = "SELECT user._id,user.nick,user.union_id,user_site.tag FROM `user_site` LEFT JOIN `user` ON user._id=user_site.uid WHERE user_site.site_id='" + site.getId() + "'  AND (user.nick LIKE ? or user.username LIKE ?) LIMIT 0," + size;
            }
        }

        // Also covers multi-site mode when WebContext has no site.
        if (sql == null) {
            sql = "SELECT _id,nick,union_id,tag FROM `user` WHERE `nick` LIKE ? or `username` LIKE ? LIMIT 0," + size;
        }
        DBHelper dbHelper = new DBHelper();
        PreparedStatement statement = dbHelper.getStatement(sql);
        ResultSet resultSet = null;
        List<ZenUser> result = new ArrayList<>();
        try {
            statement.setString(1, keyword);
            statement.setString(2, keyword);
            resultSet = statement.executeQuery();
            while (resultSet.next()) {
                ZenUser zenUser = new ZenUser();
                zenUser.setUid(resultSet.getString(1));
                // Both queries select _id, nick, union_id, tag in that order, so one mapping
                // serves both.
                zenUser.setNick(resultSet.getString(2));
                zenUser.setUnionId(resultSet.getString(3));
                zenUser.setTag(resultSet.getLong(4));
                result.add(zenUser);
            }
        } catch (SQLException e) {
            dbHelper.close(e);
            return null;
        } finally {
            dbHelper.close(resultSet);
        }
        return result;
    }

    @Override
    public void updateEmail(String email, String uid) {
        updateByKey("email", email, uid);
    }

    @Override
    public void updateNick(String nick, String uid) {
        updateByKey("nick", nick, uid);
    }

    @Override
    public void updateUionId(String unionId, String uid) {
        updateByKey("union_id", unionId, uid);
    }

    @Override
    public ZenUser updateUkey(String uid) {
        String ukey = UUID.captchaNumber(16);
        // The same statement also stamps ukey_time with DateKit.now().
        String sql = "update `user` set ukey=?,ukey_time=? where _id=?";
        DBHelper dbHelper = new DBHelper();
        PreparedStatement statement = dbHelper.getStatement(sql);

        try {
            statement.setString(1, ukey);
            statement.setLong(2, DateKit.now());
            statement.setString(3, uid);
            statement.executeUpdate();
        } catch (SQLException e) {
            dbHelper.close(e);
        } finally {
            dbHelper.close();
        }
        // The cache is cleared even when the update threw. get then reloads the row from the table
        // and caches it again.
        cleanCache(uid);
        return get(uid);
    }

    @Override
    public void setTag(String uid, Long tagValue) {
        // This has its own statement because updateByKey binds its value only as a string.
        String sql = "update `user` set tag=? where _id=?";
        DBHelper dbHelper = new DBHelper();
        PreparedStatement statement = dbHelper.getStatement(sql);

        try {
            statement.setLong(1, tagValue);
            statement.setString(2, uid);
            statement.executeUpdate();
        } catch (SQLException e) {
            dbHelper.close(e);
        } finally {
            dbHelper.close();
        }
        cleanCache(uid);
    }

    private void updateByKey(String key, String value, String uid) {
        // key is concatenated into the SQL as a column name, so callers pass only the fixed names
        // used in this class; the value and the uid are bound as parameters.
        String sql = "update `user` set " + key + "=? where _id=?";
        DBHelper dbHelper = new DBHelper();
        PreparedStatement statement = dbHelper.getStatement(sql);

        try {
            statement.setString(1, value);
            statement.setString(2, uid);
            statement.executeUpdate();
        } catch (SQLException e) {
            dbHelper.close(e);
        } finally {
            dbHelper.close();
        }
        cleanCache(uid);
    }

    @Override
    public void changePassword(String uid, String pwd) {
        updateByKey("pwd", pwd, uid);
        // The password is written first, then updateUkey gives the user a new ukey and reloads the
        // cache entry.
        updateUkey(uid);
    }

    @Override
    public void cleanCache(String uid) {
        String cacheKey = uid + cacheSuffix;
        ZenCache.remove(cacheKey);
    }

    @Override
    public void delete(String uid) {
        String sql = "delete from `user` where _id=?";
        DBHelper dbHelper = new DBHelper();
        PreparedStatement statement = dbHelper.getStatement(sql);
        try {
            statement.setString(1, uid);
            statement.executeUpdate();
            // The cache is cleared only after executeUpdate succeeds; a SQLException skips this
            // step.
            cleanCache(uid);
        } catch (SQLException e) {
            dbHelper.close(e);
        } finally {
            dbHelper.close();
        }
    }

    @Override
    public boolean exist(String uid) {
        String sql = "select count(*) from `user` where _id=?";
        DBHelper dbHelper = new DBHelper();
        PreparedStatement statement = dbHelper.getStatement(sql);
        ResultSet resultSet = null;
        try {
            statement.setString(1, uid);
            resultSet = statement.executeQuery();
            if (resultSet.next()) {
                return resultSet.getInt(1) > 0;
            }
        } catch (SQLException e) {
            dbHelper.close(e);
        } finally {
            dbHelper.close(resultSet);
        }
        return false;
    }

    @Override
    public boolean existByUnionId(String unionId, int tag) {
        // Bit value for the tag position. If it is 4, the SQL reads "tag&4=4", which holds only
        // when that bit is set. If it is 0, "tag&0=0" holds for every row.
        Long tagValue = TagKit.getPositionValue(tag);
        String sql = "select count(*) from `user` where union_id=? and tag&" + tagValue + "=" + tagValue;
        DBHelper dbHelper = new DBHelper();
        PreparedStatement statement = dbHelper.getStatement(sql);
        ResultSet resultSet = null;
        try {
            statement.setString(1, unionId);
            resultSet = statement.executeQuery();
            if (resultSet.next()) {
                return resultSet.getInt(1) > 0;
            }
        } catch (SQLException e) {
            dbHelper.close(e);
        } finally {
            dbHelper.close(resultSet);
        }
        return false;
    }

    @Override
    public ZenUser getByUnionId(String unionId, int tagValue) {
        return getByRelateId(unionId, "union_id", tagValue);
    }

    private ZenUser getByRelateId(String relateId, String clm, int tag) {
        Long tagValue = TagKit.getPositionValue(tag);
        // clm is a column name from the callers, union_id or mobile. relateId is bound as a
        // parameter, and the tag test works as in existByUnionId. Only the first matching row is
        // mapped.
        String sql = "select " + listColumns + " from `user` where " + clm + "=? and tag&" + tagValue + "=" + tagValue;
        DBHelper dbHelper = new DBHelper();
        PreparedStatement statement = dbHelper.getStatement(sql);
        ResultSet resultSet = null;
        ZenUser zenUser = null;
        try {
            statement.setString(1, relateId);
            resultSet = statement.executeQuery();
            if (resultSet.next()) {
                zenUser = getUser(resultSet);
            }
        } catch (SQLException e) {
            dbHelper.close(e);
        } finally {
            dbHelper.close(resultSet);
        }
        return zenUser;
    }

    @Override
    public ZenUser get(String uid) {
        String cacheKey = uid + cacheSuffix;
        ZenUser zenUser = ZenCache.get(cacheKey, ZenUser.class);
        if (zenUser != null) {
            return zenUser;
        }
        // Runs only on a cache miss; getUser then caches the loaded row.
        String sql = "select " + listColumns + " from `user` where _id=? limit 1";
        return get(sql, uid);
    }

    @Override
    public ZenUser getByName(String username) {
        if (Strings.isNullOrEmpty(username))
            return null;
        String sql = "select " + listColumns + " from `user` where username=? limit 1";
        return get(sql, username);
    }

    @Override
    public ZenUser getByMobile(String phone, int tag) {
        // Numbers that fail PatternKit.isPhone return null without touching the database.
        if (!PatternKit.isPhone(phone))
            return null;
        return getByRelateId(phone, "mobile", tag);
    }

    /**
     * Binds one string parameter, maps the first row, and returns null when there is no row or a
     * SQLException occurs.
     */
    private ZenUser get(String sql, String param) {
        DBHelper dbHelper = new DBHelper();
        PreparedStatement statement = dbHelper.getStatement(sql);
        ResultSet resultSet = null;
        try {
            statement.setString(1, param);
            resultSet = statement.executeQuery();
            if (resultSet.next()) {
                return getUser(resultSet);
            }
        } catch (SQLException e) {
            dbHelper.close(e);
        } finally {
            dbHelper.close(resultSet);
        }
        return null;
    }

    /**
     * Reads columns by position, so it relies on the listColumns order. Column 4 (ukey) is stored
     * as its MD5, and the result is cached under uid + "_user", so every full-row read refreshes
     * the cache.
     */
    private ZenUser getUser(ResultSet resultSet) throws SQLException {
        ZenUser zenUser = new ZenUser();
        zenUser.setUid(resultSet.getString(1));
        zenUser.setNick(resultSet.getString(2));
        zenUser.setUsername(resultSet.getString(3));
        zenUser.setMobile(resultSet.getString(5));
        zenUser.setPwd(resultSet.getString(6));
        zenUser.setMkey(resultSet.getString(7));
        zenUser.setTag(resultSet.getLong(8));
        zenUser.setUnionId(resultSet.getString(9));
        zenUser.setEmail(resultSet.getString(10));

        String cacheKey = zenUser.getUid() + cacheSuffix;
        String ukey = EncryptKit.md5(resultSet.getString(4));
        zenUser.setUkey(ukey);
        ZenCache.set(cacheKey, zenUser);
        return zenUser;
    }

}
