/*
 * Supplies the LIKE escape interceptor to MyBatis-Plus. Each call to customize adds a new
 * HussarLikeEscapeInterceptor, built with the held properties, to the interceptor it is given.
 */
package com.garnedor.hussar.support.secure.riskprotect.interceptor;

import com.baomidou.mybatisplus.extension.plugins.MybatisPlusInterceptor;
import com.garnedor.hussar.support.mp.customizer.MybatisPlusInterceptorCustomizer;
import com.garnedor.hussar.support.secure.riskprotect.properties.SecureRiskProtectProperties;

/**
 * 注册like语句转义拦截器
 */
public class LikeEscapeMybatisPlusInterceptorCustomizer implements MybatisPlusInterceptorCustomizer {

    private SecureRiskProtectProperties secureRiskProtectProperties;

    public LikeEscapeMybatisPlusInterceptorCustomizer(SecureRiskProtectProperties secureRiskProtectProperties) {
        this.secureRiskProtectProperties = secureRiskProtectProperties;
    }

    @Override
    public void customize(MybatisPlusInterceptor interceptor) {
        // Each customize call adds another instance, so calling it twice on one interceptor
        // registers the escaping twice.
        interceptor.addInnerInterceptor(new HussarLikeEscapeInterceptor(this.secureRiskProtectProperties));
    }
}
