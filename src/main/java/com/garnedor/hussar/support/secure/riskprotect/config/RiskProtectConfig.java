/*
 * Registers this module's request and persistence protections when the property
 * hussar.secure.risk-protect.enable is "true" or not set. It binds three property classes and
 * imports the CORS and firewall configurations. It then exposes four beans: an actuator filter
 * registration, the filter itself, an XSS handler-mapping post-processor, and a MyBatis-Plus
 * customizer that adds the LIKE escape interceptor. The one SecureRiskProtectProperties instance,
 * received through the constructor or as a bean-method argument, reaches both the actuator filter
 * and the LIKE interceptor, so both follow that bound configuration.
 */
package com.garnedor.hussar.support.secure.riskprotect.config;

import com.garnedor.hussar.support.mp.customizer.MybatisPlusInterceptorCustomizer;
import com.garnedor.hussar.support.secure.riskprotect.filter.ActuatorFilter;
import com.garnedor.hussar.support.secure.riskprotect.filter.XssHandlerMappingPostProcessor;
import com.garnedor.hussar.support.secure.riskprotect.interceptor.LikeEscapeMybatisPlusInterceptorCustomizer;
import com.garnedor.hussar.support.secure.riskprotect.properties.CorsProperties;
import com.garnedor.hussar.support.secure.riskprotect.properties.FirewallProperties;
import com.garnedor.hussar.support.secure.riskprotect.properties.SecureRiskProtectProperties;

import javax.servlet.Filter;

import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.core.annotation.Order;

/**
 * @ClassName: RiskProtectConfig
 * @Description: 非功能性风险防护配置类，引入其他风险防护配置、filter过滤器、mybatis-plus拦截器
 */
@Configuration
@EnableConfigurationProperties({CorsProperties.class, FirewallProperties.class, SecureRiskProtectProperties.class})
@Import({CorsAutoConfiguration.class, FirewallConfig.class})
@ConditionalOnProperty(prefix = "hussar.secure.risk-protect", name = "enable", havingValue = "true", matchIfMissing = true)
public class RiskProtectConfig {

    // Bound properties kept so actuatorRegistrationBean can build the filter without taking a
    // method parameter.
    private SecureRiskProtectProperties secureRiskProtectProperties;

    public RiskProtectConfig(SecureRiskProtectProperties secureRiskProtectProperties){
        this.secureRiskProtectProperties = secureRiskProtectProperties;
    }

    /**
     * @Description:beanId:filter方式，创建用于设置actuator Endpoint的过滤器并设置拦截路径
     */
    @Bean
    public FilterRegistrationBean actuatorRegistrationBean() {
        FilterRegistrationBean actuatorRegistrationBean = new FilterRegistrationBean();
        // Calls the @Bean method directly; in a proxied @Configuration class Spring returns the
        // container's actuatorFilter singleton here instead of creating a second filter.
        actuatorRegistrationBean.setFilter(actuatorFilter(this.secureRiskProtectProperties));
        // The URL pattern selects requests under /actuator/, and the filter still checks the path
        // prefix itself before applying the IP rules.
        actuatorRegistrationBean.addUrlPatterns("/actuator/*");
        // Integer.MIN_VALUE is the highest precedence, so the IP check runs before every other
        // filter registered with a higher order value.
        actuatorRegistrationBean.setOrder(Integer.MIN_VALUE);
        return actuatorRegistrationBean;
    }

    /**
     * @Description:beanId:filter方式，注入actuatorFilter
     */
    @Bean
    public Filter actuatorFilter(SecureRiskProtectProperties secureRiskProtectProperties) {
        return new ActuatorFilter(secureRiskProtectProperties);
    }

    /**
     * @Description:beanId:filter方式，注入xssHandlerMappingPostProcessor，对方法的请求方式进行xss监测
     */
    @Bean
    public BeanPostProcessor xssHandlerMappingPostProcessor() {
        // Returned as a BeanPostProcessor so Spring hands it other beans during their creation.
        return new XssHandlerMappingPostProcessor();
    }

    /**
     * mybatis like转义拦截器
     * @param secureRiskProtectProperties 非功能风险防护配置类
     * @return like转义拦截器
     */
    @Bean
    @Order(11)
    public MybatisPlusInterceptorCustomizer likeHandleMybatisPlusInterceptorCustomizer(
            SecureRiskProtectProperties secureRiskProtectProperties) {
        // The customizer passes the same properties on to the interceptor, which reads
        // isEnableEscape on every query.
        return new LikeEscapeMybatisPlusInterceptorCustomizer(secureRiskProtectProperties);
    }
}
