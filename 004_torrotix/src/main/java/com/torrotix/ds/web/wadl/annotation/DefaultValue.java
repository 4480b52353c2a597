/*
 * Declares an annotation that attaches one required default value string to a method or
 * constructor parameter.
 */
package com.torrotix.ds.web.wadl.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Runtime retention lets reflection read value(); use anywhere but on a parameter fails to
 * compile.
 */
@Target(value = ElementType.PARAMETER)
@Retention(value = RetentionPolicy.RUNTIME)
public @interface DefaultValue {

    /**
     * default value
     */
    String value();
}
