// Stand-in for the platform's class utilities, which no registry serves: only the members this library calls.
package com.garnedor.hussar.platform.core.utils;

import org.springframework.util.ClassUtils;

public final class ClassUtil {

    private ClassUtil() {
    }

    /**
     * source类型能否赋值给target类型
     */
    public static boolean isAssignable(Class<?> target, Class<?> source) {
        return ClassUtils.isAssignable(target, source);
    }
}
