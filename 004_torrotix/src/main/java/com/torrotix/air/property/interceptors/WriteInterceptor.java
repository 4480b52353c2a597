package com.torrotix.air.property.interceptors;

/**
 * Checks an object of the property model before it is written; throwing refuses the write.
 *
 * @param <T> the kind of object
 */
public interface WriteInterceptor<T> {

    public void interceptWrite(T object);
}
