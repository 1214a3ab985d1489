/*
 * Loads ServiceLoader providers of a given type through the thread context class loader. Callers
 * get either all of them in discovery order or just the first, and getFirstService throws
 * IllegalStateException when none exists.
 */
package kd.bos.gptas.common;

import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;

public class ServiceLoaderUtil {

    public static <T> T getFirstService(Class<T> serviceClass) {
        return loadAllServices(serviceClass).stream()
                .findFirst()
                .orElseThrow(() -> new IllegalStateException("No service provider found for " + serviceClass.getName()));
    }

    public static <T> List<T> loadAllServices(Class<T> serviceClass) {
        ServiceLoader<T> loader = ServiceLoader.load(serviceClass);
        List<T> services = new ArrayList<>();
        loader.forEach(services::add);
        return services;
    }
}
