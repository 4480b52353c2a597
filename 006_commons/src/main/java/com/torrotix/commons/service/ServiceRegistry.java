package com.torrotix.commons.service;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The process-wide lookup of services by type: a subsystem registers its service when it starts,
 * and other code finds it by the type it needs.
 */
public class ServiceRegistry {

    private static final ServiceRegistry instance = new ServiceRegistry();

    public static ServiceRegistry getInstance() {
        return instance;
    }

    private final ConcurrentHashMap<Class<?>, Object> services = new ConcurrentHashMap<Class<?>, Object>();

    /**
     * Registers the service under the type, replacing any service registered under it before.
     */
    public <T> void registerService(Class<T> type, T service) {
        services.put(type, type.cast(service));
    }

    /**
     * Registers the service under its own class and every superclass and interface it has,
     * except Object, replacing what was registered under those types before.
     */
    public void registerService(Object service) {
        Set<Class<?>> types = new HashSet<Class<?>>();
        collectTypes(service.getClass(), types);
        for (Class<?> type : types) {
            services.put(type, service);
        }
    }

    /**
     * The service registered under exactly this type, or null when there is none.
     */
    public <T> T getInstance(Class<T> type) {
        return type.cast(services.get(type));
    }

    private static void collectTypes(Class<?> type, Set<Class<?>> types) {
        if (type == null || type == Object.class || !types.add(type)) {
            return;
        }
        collectTypes(type.getSuperclass(), types);
        for (Class<?> iface : type.getInterfaces()) {
            collectTypes(iface, types);
        }
    }
}
