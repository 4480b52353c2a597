package com.torrotix.air.property.interceptors;

/**
 * Checks an object of the property model when it is read; throwing refuses the read.
 *
 * @param <T> the kind of object
 */
public interface ReadInterceptor<T> {

    public void interceptRead(T object);
}
