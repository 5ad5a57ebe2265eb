// Stand-in for the platform's collection utilities, which no registry serves: only the members this library calls.
package com.garnedor.hussar.platform.core.utils;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class CollectionUtil {

    private CollectionUtil() {
    }

    @SafeVarargs
    public static <T> List<T> ofImmutableList(T... elements) {
        return Collections.unmodifiableList(Arrays.asList(elements));
    }
}
