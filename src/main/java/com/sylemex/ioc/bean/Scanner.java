/*
 * Lombok builder and accessor holder for a package name, recursion flag, parent class and
 * annotation type.
 */
package com.sylemex.ioc.bean;

import lombok.Builder;
import lombok.Data;

import java.lang.annotation.Annotation;

@Builder
@Data
public class Scanner {

    private String packageName;

    private boolean recursive;

    private Class<?> parent;

    private Class<? extends Annotation> annotation;

}
