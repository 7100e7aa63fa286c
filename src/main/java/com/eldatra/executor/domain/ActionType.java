/*
 * Interface fields are implicitly public static final, so these are shared action-name constants;
 * MULTIPUT alone is camel case.
 */
package com.eldatra.executor.domain;

public interface ActionType {

    String SELECT = "select";
    String PUT = "put";
    String DELETE = "delete";
    String GET = "get";
    String PATCH = "patch";
    String COUNT = "count";
    String EXTEND = "extend";
    String RANGE = "range";
    String MIX = "mix";
    String NICK = "nick";
    String MULTIPUT = "multiPut";
}
