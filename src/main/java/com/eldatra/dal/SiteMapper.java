/*
 * Reads ZenSite rows from the site table and keeps them in a Guava cache. Each entry is keyed by
 * the value that found it: a name, a domain or an id. Lookups go through getFromDB, which binds
 * the key and any extra parameters, maps the row with toSite, and offers the result to set. The
 * update, updateTag, delete and add methods write straight to the database and leave the cache
 * alone. Callers therefore use removeCache to drop stale entries.
 */
package com.eldatra.dal;

import com.sylemex.kit.GsonKit;
import com.google.common.base.Strings;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.eldatra.ZenEnvironment;
import com.eldatra.domain.ZenSite;
import com.eldatra.kit.TagKit;
import com.eldatra.kit.driver.ConfigVO;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class SiteMapper {
	/**
	 * Holds at most 2000 entries. An entry expires 3*60 = 180 minutes after its last read or
	 * write.
	 */
	private Cache<String, ZenSite> cache = CacheBuilder.newBuilder().maximumSize(2000).initialCapacity(20)
			.expireAfterAccess(3*60, TimeUnit.MINUTES).build();

	private static final SiteMapper instance = new SiteMapper();

	public static SiteMapper i() {
		return instance;
	}
	
	private SiteMapper() {
		
	}
	
	/**
	 * Drops one key only. The same site may still be cached under its other keys.
	 */
	public void removeCache(String cacheId){
		cache.invalidate(cacheId);
	}
	
	/**
	 * Clears the name key and, when a domain is set, the domain key. The id key is not touched
	 * here.
	 */
	public void removeCache(ZenSite site){
		removeCache(site.getName());
		String domain = site.getDomain();
		if(!Strings.isNullOrEmpty(domain)){
			removeCache(domain);
		}
	}

	/**
	 * Null sites are ignored. In dev mode nothing is stored here, so lookups through getFromDB
	 * reach the database.
	 */
	public void set(String cacheId, ZenSite zenSite) {
		if (zenSite == null)
			return;
		if (ZenEnvironment.isDev()) {
			return;
		}
		cache.put(cacheId, zenSite);
	}
	
	public void close() {
		cache.invalidateAll();
	}
	
	/**
	 * A miss queries only rows of the current app. A name that is not found caches nothing, so
	 * each later call queries again.
	 */
	public ZenSite getByName(String name) {
		ZenSite result = cache.getIfPresent(name);
		if (result == null) {
			String app = ZenEnvironment.getAppName();
			String sql = "select `name`,`domain`,`app`,`skin`,`_id`,`config`,`title`,`tag` from `site` where `name`=? and `app`='"+app+"' limit 1";
			result = getFromDB(name, sql);
			if (result != null) {
				cache.put(name, result);
			}
		}
		return result;
	}

	/**
	 * Unlike getByName, this query is not limited to the current app.
	 */
	public ZenSite getByDomain(String domain) {
		ZenSite result = cache.getIfPresent(domain);
		if (result == null) {
			String sql = "select `name`,`domain`,`app`,`skin`,`_id`,`config`,`title`,`tag` from `site` where `domain`=? limit 1";
			result = getFromDB(domain, sql);
			if (result != null) {
				cache.put(domain, result);
			}
		}
		return result;
	}
	
	/**
	 * A found site is cached under the id string, separate from its name and domain keys.
	 */
	public ZenSite getById(String id) {
		ZenSite site = cache.getIfPresent(id);
		if (site == null) {
			String sql = "select `name`,`domain`,`app`,`skin`,`_id`,`config`,`title`,`tag` from `site` where `_id`=? limit 1";
			site= getFromDB(id, sql);
			if (site != null) {
				cache.put(id, site);
			}
		}
		return site;
	}
	
	/**
	 * Finds the user's most recently visited site in the app whose user_site tag has every bit of
	 * tagValue set, because tag&v=v holds only then. The uid binds to the first placeholder and
	 * app to the second.
	 */
	public ZenSite getLastSite(String app,String uid, int tagPosition) {
		Long tagValue = TagKit.getPositionValue(tagPosition);
        String sql = "select `name`,`domain`,site.app,`skin`,`_id`,`config`,`title`,site.tag from `site` left JOIN user_site on site._id=user_site.site_id where user_site.uid=? and user_site.app=? and user_site.tag&"+tagValue+"="+tagValue+" order by user_site.visit_time desc limit 1";
        return getFromDB(uid, sql, app);
	}
	
	public List<ZenSite> selectByIds(List<String> ids) {
		// An empty list returns null rather than an empty list.
		if (ids.size() == 0) {
			return null;
		}
		// One placeholder is made per id, so three ids give "in (?,?,?)". At most 100 rows come
		// back, and missing ids simply produce fewer sites.
		String sql = "select `name`,`domain`,`_id`,`title`,`tag` from `site` where `_id` in (" + String.join(",", Collections.nCopies(ids.size(), "?")) + ") limit 100";
		
		DBHelper dbHelper = new DBHelper();
		PreparedStatement statement = dbHelper.getStatement(sql);
		ResultSet resultSet = null;
		try {
			List<ZenSite> siteList = new ArrayList<>();
			ZenSite zenSite;
			for (int index = 0; index < ids.size(); index++) {
				statement.setString(index + 1, ids.get(index));
			}
			resultSet = statement.executeQuery();
			while (resultSet.next()) {
				// No config column is selected, so the site is built with null config, and app and
				// skin stay unset.
				zenSite = new ZenSite(null);
				zenSite.setName(resultSet.getString(1));
				zenSite.setDomain(resultSet.getString(2));
				zenSite.setId(resultSet.getString(3));
				zenSite.setTitle(resultSet.getString(4));
				zenSite.setTag(resultSet.getLong(5));
				siteList.add(zenSite);
			}
			return siteList;
		} catch (SQLException e) {
			dbHelper.close(e);
		} finally {
			dbHelper.close(resultSet);
		}
		// Reached only after an SQLException.
		return null;
	}
	
	public void updateTag(ZenSite site,int tag){
        // The new tag is computed from the tag held in memory. The site object itself is not
        // updated here.
        Long result = TagKit.set(site.getTag(), tag);
        String sql = "update site set `tag`=?  where _id=?";
        DBHelper dbHelper = new DBHelper();
        PreparedStatement statement = dbHelper.getStatement(sql);
        try {

            statement.setLong(1, result);
            statement.setString(2, site.getId());
            statement.executeUpdate();

        } catch (SQLException e) {
            dbHelper.close(e);
        } finally {
            dbHelper.close();
        }
	}
	
	/**
	 * Sites that are null or have no id are skipped. Only domain, skin and title are written, so
	 * name, app, config and tag keep their stored values.
	 */
	public void update(ZenSite site) {
		if(site==null)
			return;
		if(Strings.isNullOrEmpty(site.getId()))
			return;

		String sql = "update site set `domain`=? ,`skin`=?,`title`=? where _id=?";
		DBHelper dbHelper = new DBHelper();
		PreparedStatement statement = dbHelper.getStatement(sql);
		try {
			
			statement.setString(1, site.getDomain());
			statement.setString(2, site.getSkin());
			statement.setString(3, site.getTitle());
			statement.setString(4, site.getId());
			statement.executeUpdate();
			

		} catch (SQLException e) {
			dbHelper.close(e);
		} finally {
			dbHelper.close();
		}
	}
	
	/**
	 * Removes at most one row. Any cached copy stays until removeCache or expiry.
	 */
	public void delete(String id) {
		String sql = "delete from site where _id=? limit 1";
		DBHelper dbHelper = new DBHelper();
		PreparedStatement statement = dbHelper.getStatement(sql);
		try {
			
			statement.setString(1, id);
			statement.executeUpdate();

		} catch (SQLException e) {
			dbHelper.close(e);
		} finally {
			dbHelper.close();
		}
	}
	
	/**
	 * A name is required. The config column is always written as an empty string, whatever configs
	 * the site holds.
	 */
	public void add(ZenSite site) {
		if(site==null)
			return;
		if(Strings.isNullOrEmpty(site.getName()))
			return;

		String sql = "insert into site(`_id`, `domain`, `app`, `name`, `skin`,`title`,`config`,`tag`)values(?, ?, ?, ?, ?,?,?,?)";
		DBHelper dbHelper = new DBHelper();
		PreparedStatement statement = dbHelper.getStatement(sql);
		try {
			
			statement.setString(1, site.getId());
			statement.setString(2, site.getDomain());
			statement.setString(3, site.getApp());
			statement.setString(4, site.getName());
			statement.setString(5, site.getSkin());
			statement.setString(6, site.getTitle());
			statement.setString(7, "");
			statement.setLong(8, site.getTag());
			statement.executeUpdate();
			

		} catch (SQLException e) {
			dbHelper.close(e);
		} finally {
			dbHelper.close();
		}
	}
	
	// keyword is bound to the first parameter, extraParams to the following ones
	private ZenSite getFromDB(String keyword, String sql, String... extraParams) {
		DBHelper dbHelper = new DBHelper();
		PreparedStatement statement = dbHelper.getStatement(sql);
		ResultSet resultSet = null;
		try {
			statement.setString(1, keyword);
			for (int index = 0; index < extraParams.length; index++) {
				statement.setString(index + 2, extraParams[index]);
			}
			resultSet = statement.executeQuery();
			// No matching row returns null, and nothing is cached.
			if (!resultSet.next()) {
				return null;
			}
			// The site is cached under the bound keyword through set, so dev mode and null sites
			// are handled there.
			ZenSite zenSite = toSite(resultSet);
			set(keyword, zenSite);
			return zenSite;
		} catch (SQLException e) {
			dbHelper.close(e);
		} finally {
			dbHelper.close(resultSet);
		}
		return null;
	}

	private ZenSite toSite(ResultSet resultSet) throws SQLException {
		// Column positions must match the select lists used with getFromDB: name, domain, app,
		// skin, _id, config, title, tag. Column 6 (config) goes to the constructor and, when
		// non-empty, is also parsed as a list of ConfigVO.
		ZenSite zenSite = new ZenSite(resultSet.getString(6));
		zenSite.setName(resultSet.getString(1));
		zenSite.setDomain(resultSet.getString(2));
		zenSite.setApp(resultSet.getString(3));
		zenSite.setSkin(resultSet.getString(4));
		zenSite.setId(resultSet.getString(5));
		zenSite.setTitle(resultSet.getString(7));
		zenSite.setTag(resultSet.getLong(8));
		String configs = resultSet.getString(6);
		if(!Strings.isNullOrEmpty(configs)){
			zenSite.setConfigs(GsonKit.parseList(configs, ConfigVO.class));
		}
		return zenSite;
	}

}
