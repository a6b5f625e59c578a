// Stand-in for the Chromium support-library BoundaryInterfaceReflectionUtil: wraps a glue handler in a boundary interface.
package org.chromium.support_lib_boundary.util;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;

public final class BoundaryInterfaceReflectionUtil {
    private BoundaryInterfaceReflectionUtil() {
    }

    /**
     * Returns null for a null handler, otherwise a proxy of the interface that forwards every call
     * to the handler.
     */
    public static <T> T castToSuppLibClass(Class<T> clazz, InvocationHandler handler) {
        if (handler == null) {
            return null;
        }
        return clazz.cast(Proxy.newProxyInstance(clazz.getClassLoader(), new Class<?>[] {clazz}, handler));
    }
}
