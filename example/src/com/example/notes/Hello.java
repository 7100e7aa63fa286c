/*
 * Answers two calls with a success result whose data map holds one entry: greet puts a greeting
 * built from the request's name value, and echo puts the request's text value under "text".
 */
package com.example.notes;

import com.eldatra.ZenData;
import com.eldatra.ZenResult;
import com.eldatra.annotation.AccessRole;
import com.eldatra.annotation.MethodType;
import com.eldatra.domain.ZenMethod;
import com.eldatra.domain.ZenRole;

/**
 * Answers /hello/greet.do (GET) and /hello/echo.do (POST, the default method).
 */
@AccessRole(ZenRole.GUEST)
public class Hello {

    /**
     * GET is accepted here; echo has no MethodType, so it takes only POST.
     */
    @MethodType(ZenMethod.GET)
    public ZenResult greet(ZenData data) {
        return ZenResult.success().put("greeting", "Hello, " + data.get("name", "world"));
    }

    public ZenResult echo(ZenData data) {
        return ZenResult.success().put("text", data.get("text"));
    }
}
