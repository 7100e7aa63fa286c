package com.sylemex.kit;

import java.security.SecureRandom;

public class UUID {

    private static final SecureRandom random = new SecureRandom();

    /**
     * A string of the given number of random decimal digits.
     */
    public static String captchaNumber(int length) {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append(random.nextInt(10));
        }
        return sb.toString();
    }

}
