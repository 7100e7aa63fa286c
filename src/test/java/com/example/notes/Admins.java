/*
 * A test controller whose AccessRole limits it to users with the ADMIN role; its GET method me
 * answers with the nick of the user passed in.
 */
package com.example.notes;

import com.eldatra.ZenResult;
import com.eldatra.annotation.AccessRole;
import com.eldatra.annotation.MethodType;
import com.eldatra.domain.ZenMethod;
import com.eldatra.domain.ZenRole;
import com.eldatra.domain.ZenUser;

/**
 * Test controller (CallsTest): users holding the ADMIN tag.
 */
@AccessRole(ZenRole.ADMIN)
public class Admins {

    @MethodType(ZenMethod.GET)
    public ZenResult me(ZenUser user) {
        return ZenResult.success().put("nick", user.getNick());
    }
}
