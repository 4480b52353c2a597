package com.torrotix.ds.web.wadl.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Example request of a resource method; DeployWadlGenerator writes it into the WADL doc as an
 * "example" element.
 */
@Target(value = {ElementType.METHOD})
@Retention(value = RetentionPolicy.RUNTIME)
public @interface ExampleRequest {

    /**
     * example request text
     */
    String value();
}
