/*
 * Thin static layer over SiteMapper and UserSiteMapper for sites and their members. Each
 * membership holds a Long tag that TagKit reads as a set of role positions. Role changes load the
 * membership, change bits, write the new value and clear ZenUserKit's cache for the user. Sites
 * carry their own tag: create sets position 1, and drop only removes sites that still have it.
 */
package com.eldatra.kit;

import com.sylemex.kit.StringKit;
import com.sylemex.mvc.WebContext;
import com.google.common.base.Strings;
import com.eldatra.ZenEnvironment;
import com.eldatra.ZenResult;
import com.eldatra.ZenUserKit;
import com.eldatra.dal.SiteMapper;
import com.eldatra.dal.UserSiteMapper;
import com.eldatra.domain.ZenRole;
import com.eldatra.domain.ZenSite;
import com.eldatra.domain.ZenSiteUser;
import com.eldatra.domain.ZenUser;
import com.eldatra.driver.mongodb.MClient;
import com.eldatra.kit.driver.TagModel;

import java.util.List;

public class SiteKit {

    public static ZenSite get(String id){
        return SiteMapper.i().getById(id);
    }

    public static ZenSite getByName(String name){
        return SiteMapper.i().getByName(name);
    }

    /**
     * Null when the user is not a member, which getRole and isAdmin turn into 0L and false.
     */
    public static ZenSiteUser getSiteUser(String uid, String siteId){
        return UserSiteMapper.i().getSiteUser(uid, siteId);
    }

    /**
     * Note the argument order: app comes before title here, and after it in the five-argument
     * create, which this calls with no name.
     */
    public static ZenSite create(String app, String title, String uid, Long userTag){
        return create(null, title, app, uid, userTag);
    }

    /**
     * A non-member gets 0L, which contains no tag positions.
     */
    public static Long getRole(String uid, String siteId){
        ZenSiteUser siteUser = getSiteUser(uid, siteId);
        if(siteUser==null){
            return 0L;
        }
        return siteUser.getTag();
    }

    /**
     * Creates the site row first, then the creator's membership with userTag. A null or empty name
     * is derived from the new id: its first eight characters followed by everything from index 20
     * on.
     */
    public static ZenSite create(String name, String title, String app, String uid, Long userTag){
        String id = StringKit.objectId();
        if(Strings.isNullOrEmpty(name)){
            name = id.substring(0, 8)+id.substring(20);
        }
        ZenSite site = new ZenSite(null);
        site.setId(id);
        site.setName(name);
        site.setTitle(title);
        site.setApp(app);
        site.setTitle(title);
        // Position 1 is what drop later checks with containTag(1).
        site.setTag(TagKit.set(1).value());
        SiteMapper.i().add(site);

        UserSiteMapper.i().add(uid, id, app,userTag);
        return site;
    }

    public static List<ZenUser> selectBySiteId(String siteId, int page){
        return UserSiteMapper.i().selectBySite(siteId, page);
    }

    public static long countBySiteId(String siteId){
        return UserSiteMapper.i().countBySite(siteId);
    }

    /**
     * Passes the int to SiteMapper.updateTag as is; it is not combined with the current tag
     * through TagKit here.
     */
    public static void setTag(ZenSite site, int tag){
        SiteMapper.i().updateTag(site, tag);
    }

    public static List<ZenUser> selectAdmins(String siteId){
        return UserSiteMapper.i().selectAdmins(siteId);
    }

    /**
     * Sets the admin position on an existing membership. Returns false when uid is not a member of
     * the site.
     */
    public static boolean setAdmin(String siteId, String uid){
        return setUserTag(uid, siteId, ZenRole.ADMIN.value());
    }

    public static void quit(String uid, String siteId){
        UserSiteMapper.i().delete(uid,siteId);
    }

    /**
     * get site list by user
     * @param uid
     * @return
     */
    public static List<ZenSite> selectSitesByUid(String app, String uid){
        return UserSiteMapper.i().selectByUid(app,uid);
    }

    public static ZenResult selectUsersByRole(String siteId, ZenRole role){
        return UserSiteMapper.i().selectUserWithTag(siteId, role);
    }

    public static List<ZenSite> selectByUidWithTag(String app, String uid, int tag){
        return UserSiteMapper.i().selectByUidWithTag(app, uid, tag);
    }

    /**
     * Uses the current request's site and returns false only when there is none. The
     * three-argument form always returns true.
     */
    public static boolean addUser(String uid, Long userTag){
        ZenSite site = WebContext.get().getZenSite();
        if(site==null){
            return false;
        }
        return addUser(uid, site, userTag);
    }

    public static boolean addUser(String uid, ZenSite site, Long userTag){
        UserSiteMapper.i().add(uid, site.getId(), site.getApp(), userTag);
        return true;
    }

    /**
     * batch set user role. when value > 0, set role. when value < 0, remove role
     * @param uid
     * @param tagModel
     * @return
     */
    public static boolean setUserTag(String uid, String siteId, TagModel tagModel){
        ZenSiteUser siteUser = UserSiteMapper.i().getSiteUser(uid, siteId);
        if(siteUser==null){
            return false;
        }

        Long tagValue = siteUser.getTag();
        for(int tag:tagModel.getTags()){
            tagValue = TagKit.set(tagValue, tag);
        }
        UserSiteMapper.i().updateTag(uid, siteId, tagValue);
        // reset user cache
        ZenUserKit.cleanCache(uid);
        return true;
    }

    public static String getUserDeviceId(String uid, String siteId){
        return UserSiteMapper.i().getDeviceId(uid, siteId);
    }

    public static void updateUserDeviceId(String uid, String siteId, String deviceId){
        UserSiteMapper.i().updateDeviceId(uid, siteId, deviceId);
    }

    public static void updateUserAliasId(String uid, String siteId, String aliasId){
        UserSiteMapper.i().updateAlias(uid, siteId, aliasId);
    }

    /**
     * set user role. when value > 0, set role. when value < 0, remove role
     * @param uid
     * @param tag
     * @return
     */
    public static boolean setUserTag(String uid, String siteId, int tag){
        ZenSiteUser siteUser = UserSiteMapper.i().getSiteUser(uid, siteId);
        if(siteUser==null){
            return false;
        }

        Long tagValue = siteUser.getTag();
        tagValue = TagKit.set(tagValue, tag);
        UserSiteMapper.i().updateTag(uid, siteId, tagValue);
        // reset user cache
        ZenUserKit.cleanCache(uid);
        return true;
    }

    /**
     * @param app app name
     * @param uid user id
     * @param tag site tag
     * @return ZenSite
     */
    public static ZenSite getLastSite(String app, String uid, int tag){
      return SiteMapper.i().getLastSite(app, uid, tag);
    }

    public static boolean removeAdmin(String siteId, String uid){
        // The negated admin position makes TagKit.set clear that bit instead of setting it.
        return setUserTag(uid, siteId, 0-ZenRole.ADMIN.value());
    }

    public static void updateVisit(String uid, String siteId){
        UserSiteMapper.i().updateVisit(uid, siteId);
    }

    public static boolean isAdmin(String uid, String siteId){
        ZenSiteUser siteUser = getSiteUser(uid, siteId);
        if(siteUser==null){
            return false;
        }
        Long tagValue = siteUser.getTag();
        // True only when the admin position's bit is set in the membership tag.
        return TagKit.contain(tagValue, ZenRole.ADMIN.value());
    }

    /**
     * Does nothing in online or pre, or for sites without tag 1. Otherwise it deletes the site
     * row, then its memberships, then, for a cloud app, its MClient data.
     */
    public static void drop(ZenSite site){
        if(ZenEnvironment.isOnline()||ZenEnvironment.isPre()){
            return;
        }

        if(!site.containTag(1)){
            return;
        }
        SiteMapper.i().delete(site.getId());
        SiteMapper.i().removeCache(site);
        UserSiteMapper.i().clean(site.getId());
        // only cloud apps keep the site's data in MongoDB; MClient is not started for local apps
        if(ZenEnvironment.isCloudApp()) MClient.drop(site);
    }

    /**
     * Only an admin of the site can change it; anyone else returns silently. The cache is cleared
     * once by the site object before the domain changes, and once by id after the update is
     * written.
     */
    public static void changeDomain(String domain, String siteId, String uid){
        if(!isAdmin(uid, siteId)){
            return;
        }
        ZenSite site = get(siteId);
        // the old domain and the name no longer lead to the cached site
        SiteMapper.i().removeCache(site);
        site.setDomain(domain);
        SiteMapper.i().update(site);
        SiteMapper.i().removeCache(siteId);
    }
}
