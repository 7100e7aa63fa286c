package com.sylemex.kit;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ReflectKit {

    /**
     * Invokes the method on the target. An exception thrown by the method itself reaches the
     * caller unwrapped.
     */
    public static Object invokeMethod(Object target, Method method, Object... args) throws Exception {
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof Exception) {
                throw (Exception) e.getCause();
            }
            throw e;
        }
    }

}
