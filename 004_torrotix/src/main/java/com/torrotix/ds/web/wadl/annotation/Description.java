package com.torrotix.ds.web.wadl.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Long description of a resource method or parameter; DeployWadlGenerator writes it into the
 * WADL doc as a "description" element.
 */
@Target(value = {ElementType.METHOD, ElementType.PARAMETER})
@Retention(value = RetentionPolicy.RUNTIME)
public @interface Description {

    /**
     * description text
     */
    String value();
}
