package com.torrotix.ds.web.wadl.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Name of the environment variable that can supply a parameter; DeployWadlGenerator writes it into
 * the WADL doc as an "environmentName" element.
 */
@Target(value = {ElementType.PARAMETER})
@Retention(value = RetentionPolicy.RUNTIME)
public @interface EnvironmentName {

    /**
     * environment variable name
     */
    String value();
}
