/*
 * Matches a request path against a pattern by where its first star sits. The shapes are tried in
 * order: no star, stars at both ends, a leading star, a trailing star, and then one inner star.
 * The first shape that fits decides the result.
 */
package com.garnedor.hussar.support.secure.riskprotect.core.utils;

/**
 * 以*为通配符的路径匹配：*x*包含x，*x以x结尾，x*以x开头，x*y以x开头且以y结尾，无*则全等
 */
public final class HussarPathMatcher implements PatternMatcher {

    private static final HussarPathMatcher INSTANCE = new HussarPathMatcher();

    private HussarPathMatcher() {
    }

    public static HussarPathMatcher getInstance() {
        return INSTANCE;
    }

    @Override
    public boolean matches(String pattern, String source) {
        int star = pattern.indexOf('*');
        if (star < 0) {
            return pattern.equals(source);
        }
        // The length check keeps a lone * out of this branch. It falls through to the leading-star
        // case, where an empty suffix matches any path.
        if (pattern.length() > 1 && pattern.startsWith("*") && pattern.endsWith("*")) {
            return source.contains(pattern.substring(1, pattern.length() - 1));
        }
        if (star == 0) {
            return source.endsWith(pattern.substring(1));
        }
        if (star == pattern.length() - 1) {
            return source.startsWith(pattern.substring(0, star));
        }
        String start = pattern.substring(0, star);
        String end = pattern.substring(star + 1);
        // The length test stops the two ends from overlapping. For /a*a, the start /a and the end
        // a need 3 characters, so the path /a is rejected even though it starts with /a and ends
        // with a.
        return source.length() >= start.length() + end.length() && source.startsWith(start) && source.endsWith(end);
    }
}
