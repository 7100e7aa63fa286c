package com.eldatra.annotation;

import com.eldatra.domain.ZenRole;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a controller class and the role its methods require. roles is a bit set of role
 * positions (TagKit): the user needs at least one of them.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface AccessRole {
    ZenRole value();

    long roles() default 0;
}
