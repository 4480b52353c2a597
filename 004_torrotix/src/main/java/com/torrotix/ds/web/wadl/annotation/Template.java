package com.torrotix.ds.web.wadl.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names the public static JSONObject field of the resource class that holds the request body
 * template of a method; DeployWadlGenerator writes that JSON into the WADL doc as a "template"
 * element.
 */
@Target(value = {ElementType.METHOD})
@Retention(value = RetentionPolicy.RUNTIME)
public @interface Template {

    /**
     * name of the static JSONObject field
     */
    String value();
}
