/*
 * Pairs one controller bean with its Methods keyed by name. put and get use the name exactly as
 * given, and a second put with the same name replaces the first.
 */
package com.eldatra.domain;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * A controller bean and its methods by lower-case name.
 */
public class MethodMap {

    private final Object bean;

    private final Map<String, Method> methods = new HashMap<>();

    public MethodMap(Object bean) {
        this.bean = bean;
    }

    public void put(String name, Method method) {
        methods.put(name, method);
    }

    /**
     * Returns null for a name that was never put.
     */
    public Method get(String name) {
        return methods.get(name);
    }

    public Object getBean() {
        return bean;
    }
}
