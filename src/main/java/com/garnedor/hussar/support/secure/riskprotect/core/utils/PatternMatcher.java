package com.garnedor.hussar.support.secure.riskprotect.core.utils;

/**
 * 路径匹配
 */
public interface PatternMatcher {

    /**
     * @param pattern 匹配规则
     * @param source  请求路径
     * @return 是否匹配
     */
    boolean matches(String pattern, String source);
}
