package com.eldatra.domain;

import com.eldatra.kit.TagKit;
import lombok.Data;

/**
 * The logged-in user, a row of the `user` table (or a document of the "user" collection).
 * ukey holds the md5 of the stored key, as the mappers set it.
 */
@Data
public class ZenUser {
    private String uid;
    private String username;
    private String mobile;
    private String pwd;
    private String nick;
    private String ukey;
    private String mkey;
    private String unionId;
    private String email;
    /**
     * Role positions as a bit set (see TagKit). Starts at 0 so a new user, such as the root user
     * that ZenUserKit.resetRoot inserts, can be written by UserMysqlMapper.insert.
     */
    private Long tag = 0L;

    public boolean hasTag(ZenRole role){
        return TagKit.contain(tag, role.value());
    }
}
