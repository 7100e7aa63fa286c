/*
 * Guest-level handlers that each build a different ZenResult: a redirect, a goto that also sets a
 * cookie, a bare cookie, and a value kept in the session across calls.
 */
package com.example.notes;

import com.eldatra.ZenData;
import com.eldatra.ZenResult;
import com.eldatra.ZenSession;
import com.eldatra.annotation.AccessRole;
import com.eldatra.annotation.MethodType;
import com.eldatra.domain.ZenAction;
import com.eldatra.domain.ZenMethod;
import com.eldatra.domain.ZenRole;
import com.sylemex.mvc.http.Cookie;

/**
 * Test controller (CallsTest): the answers Invoke turns into HTTP.
 */
@AccessRole(ZenRole.GUEST)
public class Answers {

    /**
     * This is the only handler here marked ZenMethod.ALL; the others are GET only.
     */
    @MethodType(ZenMethod.ALL)
    public ZenResult go() {
        return ZenResult.success("/home.html").setAction(ZenAction.REDIRECT);
    }

    @MethodType(ZenMethod.GET)
    public ZenResult jump() {
        return ZenResult.success("/next.html").setAction(ZenAction.GOTO).addCookie(new Cookie().name("token").value("t1"));
    }

    @MethodType(ZenMethod.GET)
    public ZenResult bake() {
        return ZenResult.success().addCookie(new Cookie().name("flavour").value("oat"));
    }

    @MethodType(ZenMethod.GET)
    public ZenResult keep(ZenData data, ZenSession session) {
        // v is stored only when the request carries it, so a later call without v still answers
        // with the value kept from before.
        if (data.get("v") != null) session.set("v", data.get("v"));
        return ZenResult.success().put("v", session.get("v"));
    }
}
