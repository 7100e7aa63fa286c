/*
 * Gives static access to user records through one shared mapper. load picks a MongoDB mapper when
 * ZenEnvironment.isMongoPerson is true and a MySQL one otherwise. load must run before any other
 * call, because every lookup, cache clean, root reset and nick fill goes through that mapper.
 * resetRoot creates or updates the root account from a cached password, and selectByUids adds user
 * nicknames to result rows.
 */
package com.eldatra;

import com.sylemex.kit.StringKit;
import com.google.common.base.Strings;
import com.eldatra.dal.IUserMapper;
import com.eldatra.dal.UserMongodbMapper;
import com.eldatra.dal.UserMysqlMapper;
import com.eldatra.domain.ZenUser;

import java.util.List;
import java.util.Map;

public class ZenUserKit {

    /**
     * Stays null until load runs; any lookup before then throws NullPointerException on the null
     * mapper.
     */
    private static IUserMapper instance = null;

    private static final String ROOT_USER = "root";
    private static final String ROOT_NICK = "系统管理员";

    public static IUserMapper i(){
        return instance;
    }

    public static void load(){
        if(ZenEnvironment.isMongoPerson()){
            instance = new UserMongodbMapper();
        }
        else{
            instance = new UserMysqlMapper();
        }
    }

    private ZenUserKit(){
    }

    /**
     * Reads through the mapper, which serves the user from ZenCache (uid + "_user") and fills the
     * cache on a miss.
     */
    public static ZenUser get(String uid){
        return i().get(uid);
    }

    /**
     * Returns null when no user has this uid.
     */
    public static String nick(String uid){
        ZenUser user = get(uid);
        if(user == null){
            return null;
        }
        return user.getNick();
    }

    public static void cleanCache(String uid){
        i().cleanCache(uid);
    }

    /**
     * Does nothing unless the cache yields a non-empty value under rootInit. That value becomes
     * the password of a new root user, with a fresh object id and an empty ukey, or replaces the
     * existing root user's password.
     */
    public static void resetRoot(){
        String pwd = ZenCache.getWithClean("rootInit");
        if(Strings.isNullOrEmpty(pwd)){
            return;
        }

        ZenUser oldRoot = i().getByName(ROOT_USER);

        if(oldRoot == null){
            //创建Root用户
            ZenUser zenUser = new ZenUser();
            zenUser.setUid(StringKit.objectId());
            zenUser.setNick(ROOT_NICK);
            zenUser.setUsername(ROOT_USER);
            zenUser.setPwd(pwd);
            zenUser.setUkey("");

            i().insert(zenUser);
        }
        else{
            //修改Root密码
            i().changePassword(oldRoot.getUid(), pwd);
        }
    }

    public static ZenResult selectByUids(ZenResult data){
        return selectByUids(data, "userId");
    }

    /**
     * Each list item must be a map, and its keyName entry is read as a uid. When a user matches,
     * the item gains a nick entry in place, so the same result object comes back. A null or empty
     * list returns a new empty result instead.
     */
    public static ZenResult selectByUids(ZenResult data, String keyName){
        List<Object> list = data.getList();
        if(list == null || list.size() == 0){
            return ZenResult.success().emptyArray();
        }

        for(int i=0; i<list.size(); i++){

            @SuppressWarnings("unchecked")
            Map<String, Object> itemObj = (Map<String, Object>) list.get(i);
            ZenUser user = instance.get((String) itemObj.get(keyName));

            if (user != null) {
                itemObj.put("nick", user.getNick());
            }
        }

        return data;
    }
}
