/*
 * Binds the hussar.secure.cors settings that CorsAutoConfiguration hands to ReferCorsFilter: the
 * Referer origins to accept and the HTTP methods allowed. Both lists start empty, which the tests
 * show lets every request through.
 */
package com.garnedor.hussar.support.secure.riskprotect.properties;

import java.util.ArrayList;
import java.util.List;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * refer跨域配置
 */
@ConfigurationProperties(prefix = "hussar.secure.cors")
public class CorsProperties {

    /**
     * refer来源可访问列表
     */
    private List<String> allowedOrigins = new ArrayList<>();

    /**
     * 允许的请求方法
     */
    private List<String> allowedMethods = new ArrayList<>();

    public List<String> getAllowedOrigins() {
        return allowedOrigins;
    }

    public void setAllowedOrigins(List<String> allowedOrigins) {
        this.allowedOrigins = allowedOrigins;
    }

    /**
     * The tests use both uppercase names such as GET,POST and lowercase ones.
     */
    public List<String> getAllowedMethods() {
        return allowedMethods;
    }

    public void setAllowedMethods(List<String> allowedMethods) {
        this.allowedMethods = allowedMethods;
    }
}
