/*
 * Registers XssFilter on every path with the configured cleaning level, and passes the exclusion
 * and blacklist paths to it as comma-joined init parameters. Those two parameters reach the filter
 * only when the servlet container calls Filter.init. It also exposes a request-body advice built
 * from the same FirewallProperties.
 */
package com.garnedor.hussar.support.secure.riskprotect.config;

import com.garnedor.hussar.support.secure.riskprotect.advice.XssRequestBodyAdvice;
import com.garnedor.hussar.support.secure.riskprotect.filter.XssFilter;
import com.garnedor.hussar.support.secure.riskprotect.properties.FirewallProperties;

import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * xss防火墙配置，注册XssFilter及请求体xss防护
 */
@Configuration
public class FirewallConfig {

    @Bean
    public FilterRegistrationBean xssFilterRegistrationBean(FirewallProperties firewallProperties) {
        XssFilter xssFilter = new XssFilter();
        // Unlike the two path lists, the level reaches the filter through a setter rather than an
        // init parameter.
        xssFilter.setXssLevel(firewallProperties.getFirewallXssLevel());
        FilterRegistrationBean registrationBean = new FilterRegistrationBean(xssFilter);
        registrationBean.addUrlPatterns("/*");
        // XssFilter.init reads both parameters
        registrationBean.addInitParameter(XssFilter.PARAM_NAME_EXCLUSIONS, String.join(",", firewallProperties.getExclusions()));
        registrationBean.addInitParameter(XssFilter.PARAM_NAME_PATHCHECKS, String.join(",", firewallProperties.getXssBlacklist()));
        return registrationBean;
    }

    @Bean
    public XssRequestBodyAdvice xssRequestBodyAdvice(FirewallProperties firewallProperties) {
        // The advice is given the properties object itself, not values read from it.
        return new XssRequestBodyAdvice(firewallProperties);
    }
}
