/*
 * Holds the user lookup implementation chosen by load() and uses it to attach nicknames to rows of
 * a result. i() returns null until load() has run, so load() must be called first.
 */
package com.eldatra.dal;

import com.eldatra.ZenEnvironment;
import com.eldatra.ZenResult;
import com.eldatra.domain.ZenUser;

import java.util.List;
import java.util.Map;

public class UserMapper {
    private static IUserMapper instance;

    public static IUserMapper i(){
        return instance;
    }

    public static void load(){
        // Cloud apps read users through the MongoDB mapper; all other apps use the MySQL mapper.
        if(ZenEnvironment.isMongoPerson()){
            instance = new UserMongodbMapper();
        }else{
            instance = new UserMysqlMapper();
        }
    }

    private UserMapper(){

    }

    public static ZenResult selectByUids(ZenResult data){
        return selectByUids(data, "userId");
    }

    /**
     * Works on the list inside data in place. Rows whose key field finds no user are removed, the
     * rest get a "nick" entry, and the same data object is returned. An empty list instead yields
     * a new empty success result.
     */
    public static ZenResult selectByUids(ZenResult data, String keyName){
        List<Object> list = data.getList();
        int length = list.size();
        if(length == 0){
            return ZenResult.success().emptyArray();
        }

        ZenUser user;
        Map<String, Object> itemObj;
        for(int i = 0; i < length; ++i){
            itemObj = (Map<String, Object>)list.get(i);
            user = UserMapper.i().get((String)itemObj.get(keyName));
            if(user == null){
                // Removing shifts later rows down, so i and length both drop by one. With [a,b,c]
                // and b unknown, i goes back to 0, the loop moves it to 1, and c is checked rather
                // than skipped.
                list.remove(i);
                i--;
                length--;
            }else{
                itemObj.put("nick", user.getNick());
            }
        }

        return data;
    }
}
