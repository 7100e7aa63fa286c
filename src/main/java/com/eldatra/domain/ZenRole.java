package com.eldatra.domain;

/**
 * Role a controller requires (see AccessRole). The value is a tag position of the user's tag
 * (TagKit), except GUEST (0, no login needed) and USER (2, any logged-in user). DEV also keeps
 * the controller off the online environment.
 */
public enum ZenRole {
    GUEST(0),
    DEV(1),
    USER(2),
    ADMIN(3);

    private final int value;

    ZenRole(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }

    /**
     * The lowest and the highest tag position a role takes: the positions AccessRole.roles() is
     * checked on.
     */
    public static int[] rangle() {
        int[] range = {Integer.MAX_VALUE, 0};
        for (ZenRole role : values()) {
            if (role.value > 0) {
                range[0] = Math.min(range[0], role.value);
                range[1] = Math.max(range[1], role.value);
            }
        }
        return range;
    }
}
