// Stand-in for the platform's core utilities, which no registry serves: only the members this library calls.
package com.garnedor.hussar.platform.core.utils;

import java.util.Arrays;

import org.springframework.util.ObjectUtils;
import org.springframework.util.StringUtils;

public final class HussarUtils {

    private HussarUtils() {
    }

    /**
     * null, an empty string, collection, map or array
     */
    public static boolean isEmpty(Object obj) {
        return ObjectUtils.isEmpty(obj);
    }

    public static boolean isNotEmpty(Object obj) {
        return !isEmpty(obj);
    }

    public static boolean isBlank(CharSequence str) {
        return !StringUtils.hasText(str);
    }

    public static boolean isNotBlank(CharSequence str) {
        return !isBlank(str);
    }

    /**
     * true when every argument is empty
     */
    public static boolean isAllEmpty(Object... objs) {
        return Arrays.stream(objs).allMatch(HussarUtils::isEmpty);
    }
}
