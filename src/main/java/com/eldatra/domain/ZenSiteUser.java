package com.eldatra.domain;

import lombok.Data;

/**
 * A user's membership in a site: a row of the `user_site` table. tag holds the user's role
 * positions within that site (see TagKit).
 */
@Data
public class ZenSiteUser {
    private String uid;
    private String siteId;
    private Long tag;
}
