/*
 * Builds a ReferCorsFilter from CorsProperties and registers it for every request path. Each
 * request's Referer and HTTP method are then checked against the configured origins and methods.
 * The two lists are handed to the filter once, when this bean is created.
 */
package com.garnedor.hussar.support.secure.riskprotect.config;

import com.garnedor.hussar.support.secure.riskprotect.filter.ReferCorsFilter;
import com.garnedor.hussar.support.secure.riskprotect.properties.CorsProperties;

import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * refer跨域配置，注册ReferCorsFilter
 */
@Configuration
public class CorsAutoConfiguration {

    @Bean
    public FilterRegistrationBean referCorsFilterRegistrationBean(CorsProperties corsProperties) {
        ReferCorsFilter referCorsFilter = new ReferCorsFilter();
        referCorsFilter.setAllowedOrigins(corsProperties.getAllowedOrigins());
        referCorsFilter.setAllowedMethods(corsProperties.getAllowedMethods());
        FilterRegistrationBean registrationBean = new FilterRegistrationBean(referCorsFilter);
        registrationBean.addUrlPatterns("/*");
        return registrationBean;
    }
}
