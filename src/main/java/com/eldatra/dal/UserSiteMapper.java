package com.eldatra.dal;

import com.sylemex.kit.DateKit;
import com.eldatra.ZenResult;
import com.eldatra.domain.ZenRole;
import com.eldatra.domain.ZenSite;
import com.eldatra.domain.ZenSiteUser;
import com.eldatra.domain.ZenUser;
import com.eldatra.kit.TagKit;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Singleton for the `user_site` table: one row per user and site, with the user's role tag in
 * that site, the time of the last visit, and the device and alias ids used to push messages.
 */
public class UserSiteMapper {

    private static final int pageSize = 20;

    /**
     * Users are read with these columns, in this order, by toUsers.
     */
    private static final String userColumns = "user._id,user.nick,user.union_id,user_site.tag";

    /**
     * Sites are read with these columns, in this order, by toSites.
     */
    private static final String siteColumns = "site.name,site.domain,site.app,site.skin,site._id,site.title,site.tag";

    private static final UserSiteMapper instance = new UserSiteMapper();

    public static UserSiteMapper i() {
        return instance;
    }

    private UserSiteMapper() {

    }

    /**
     * Returns null when the user is not a member of the site.
     */
    public ZenSiteUser getSiteUser(String uid, String siteId) {
        String sql = "select `uid`,`site_id`,`tag` from `user_site` where `uid`=? and `site_id`=? limit 1";
        return query(sql, resultSet -> {
            if (!resultSet.next()) {
                return null;
            }
            ZenSiteUser siteUser = new ZenSiteUser();
            siteUser.setUid(resultSet.getString(1));
            siteUser.setSiteId(resultSet.getString(2));
            siteUser.setTag(resultSet.getLong(3));
            return siteUser;
        }, uid, siteId);
    }

    /**
     * The visit time starts at the time of joining.
     */
    public void add(String uid, String siteId, String app, Long tag) {
        String sql = "insert into `user_site`(`uid`,`site_id`,`app`,`tag`,`visit_time`)values(?,?,?,?,?)";
        update(sql, uid, siteId, app, tag, DateKit.now());
    }

    /**
     * Members of the site, pageSize per page; page 0 is the first. tag is the user's tag in the
     * site.
     */
    public List<ZenUser> selectBySite(String siteId, int page) {
        String sql = "select " + userColumns + " from `user_site` left join `user` on user._id=user_site.uid where user_site.site_id=? limit ?,?";
        return query(sql, this::toUsers, siteId, page * pageSize, pageSize);
    }

    public long countBySite(String siteId) {
        String sql = "select count(*) from `user_site` where `site_id`=?";
        Long count = query(sql, resultSet -> resultSet.next() ? resultSet.getLong(1) : 0L, siteId);
        return count == null ? 0L : count;
    }

    public List<ZenUser> selectAdmins(String siteId) {
        return selectUsers(siteId, ZenRole.ADMIN.value());
    }

    /**
     * The members of the site whose site tag holds the role, as the result's data.
     */
    public ZenResult selectUserWithTag(String siteId, ZenRole role) {
        List<ZenUser> users = selectUsers(siteId, role.value());
        if (users == null) {
            return ZenResult.fail();
        }
        List<Object> list = new ArrayList<>(users);
        return ZenResult.success().setData(list);
    }

    /**
     * Only rows whose tag has the bit of tagPosition set are read, as in SiteMapper.getLastSite.
     */
    private List<ZenUser> selectUsers(String siteId, int tagPosition) {
        Long tagValue = TagKit.getPositionValue(tagPosition);
        String sql = "select " + userColumns + " from `user_site` left join `user` on user._id=user_site.uid where user_site.site_id=? and (user_site.tag & ?)=?";
        return query(sql, this::toUsers, siteId, tagValue, tagValue);
    }

    public void delete(String uid, String siteId) {
        String sql = "delete from `user_site` where `uid`=? and `site_id`=?";
        update(sql, uid, siteId);
    }

    /**
     * Removes every membership of the site.
     */
    public void clean(String siteId) {
        String sql = "delete from `user_site` where `site_id`=?";
        update(sql, siteId);
    }

    /**
     * The sites of the app the user belongs to, the last visited first.
     */
    public List<ZenSite> selectByUid(String app, String uid) {
        String sql = "select " + siteColumns + " from `user_site` left join `site` on site._id=user_site.site_id where user_site.uid=? and user_site.app=? order by user_site.visit_time desc";
        return query(sql, this::toSites, uid, app);
    }

    /**
     * Like selectByUid, with only the sites where the user's tag has the bit of tagPosition set.
     */
    public List<ZenSite> selectByUidWithTag(String app, String uid, int tagPosition) {
        Long tagValue = TagKit.getPositionValue(tagPosition);
        String sql = "select " + siteColumns + " from `user_site` left join `site` on site._id=user_site.site_id where user_site.uid=? and user_site.app=? and (user_site.tag & ?)=? order by user_site.visit_time desc";
        return query(sql, this::toSites, uid, app, tagValue, tagValue);
    }

    public void updateTag(String uid, String siteId, Long tag) {
        String sql = "update `user_site` set `tag`=? where `uid`=? and `site_id`=?";
        update(sql, tag, uid, siteId);
    }

    /**
     * Returns null when the user is not a member of the site or has no device id.
     */
    public String getDeviceId(String uid, String siteId) {
        String sql = "select `device_id` from `user_site` where `uid`=? and `site_id`=? limit 1";
        return query(sql, resultSet -> resultSet.next() ? resultSet.getString(1) : null, uid, siteId);
    }

    public void updateDeviceId(String uid, String siteId, String deviceId) {
        String sql = "update `user_site` set `device_id`=? where `uid`=? and `site_id`=?";
        update(sql, deviceId, uid, siteId);
    }

    public void updateAlias(String uid, String siteId, String aliasId) {
        String sql = "update `user_site` set `alias_id`=? where `uid`=? and `site_id`=?";
        update(sql, aliasId, uid, siteId);
    }

    public void updateVisit(String uid, String siteId) {
        String sql = "update `user_site` set `visit_time`=? where `uid`=? and `site_id`=?";
        update(sql, DateKit.now(), uid, siteId);
    }

    /**
     * Reads what a query answers; may throw as the ResultSet does.
     */
    private interface Rows<T> {
        T read(ResultSet resultSet) throws SQLException;
    }

    // params are bound in order to the "?" of sql; null when the query fails
    private <T> T query(String sql, Rows<T> rows, Object... params) {
        DBHelper dbHelper = new DBHelper();
        PreparedStatement statement = dbHelper.getStatement(sql);
        ResultSet resultSet = null;
        try {
            bind(statement, params);
            resultSet = statement.executeQuery();
            return rows.read(resultSet);
        } catch (SQLException e) {
            dbHelper.close(e);
        } finally {
            dbHelper.close(resultSet);
        }
        return null;
    }

    // params are bound in order to the "?" of sql
    private void update(String sql, Object... params) {
        DBHelper dbHelper = new DBHelper();
        PreparedStatement statement = dbHelper.getStatement(sql);
        try {
            bind(statement, params);
            statement.executeUpdate();
        } catch (SQLException e) {
            dbHelper.close(e);
        } finally {
            dbHelper.close();
        }
    }

    private void bind(PreparedStatement statement, Object... params) throws SQLException {
        for (int index = 0; index < params.length; index++) {
            statement.setObject(index + 1, params[index]);
        }
    }

    private List<ZenUser> toUsers(ResultSet resultSet) throws SQLException {
        List<ZenUser> users = new ArrayList<>();
        while (resultSet.next()) {
            ZenUser zenUser = new ZenUser();
            zenUser.setUid(resultSet.getString(1));
            zenUser.setNick(resultSet.getString(2));
            zenUser.setUnionId(resultSet.getString(3));
            zenUser.setTag(resultSet.getLong(4));
            users.add(zenUser);
        }
        return users;
    }

    // The site config is not read here, so configs stay empty.
    private List<ZenSite> toSites(ResultSet resultSet) throws SQLException {
        List<ZenSite> sites = new ArrayList<>();
        while (resultSet.next()) {
            ZenSite zenSite = new ZenSite(null);
            zenSite.setName(resultSet.getString(1));
            zenSite.setDomain(resultSet.getString(2));
            zenSite.setApp(resultSet.getString(3));
            zenSite.setSkin(resultSet.getString(4));
            zenSite.setId(resultSet.getString(5));
            zenSite.setTitle(resultSet.getString(6));
            zenSite.setTag(resultSet.getLong(7));
            sites.add(zenSite);
        }
        return sites;
    }
}
