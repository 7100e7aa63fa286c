package com.sylemex.mvc.hook;

/**
 * A hook that runs before a request; the after step can be left as is because its default always
 * returns true.
 */
@FunctionalInterface
public interface WebHook {

    /**
     * web hook method
     *
     * @param signature request and response packet
     * @return true | false
     */
    boolean before(Signature signature);

    /**
     * web hook method
     *
     * @param signature request and response packet
     * @return true | false, default is true
     */
    default boolean after(Signature signature) {
        return true;
    }
}
