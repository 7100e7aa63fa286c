package com.example.notes;

import com.eldatra.ZenResult;
import com.eldatra.annotation.AccessRole;
import com.eldatra.annotation.MethodType;
import com.eldatra.domain.ZenMethod;
import com.eldatra.domain.ZenRole;

/**
 * Test controller (CallsTest): users holding role position 2 (bit 2 of roles).
 */
@AccessRole(value = ZenRole.GUEST, roles = 2)
public class Staff {

    @MethodType(ZenMethod.GET)
    public ZenResult list() {
        return ZenResult.success();
    }
}
