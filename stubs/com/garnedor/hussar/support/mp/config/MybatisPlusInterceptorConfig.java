// Stand-in for the platform's MyBatis-Plus module, which no registry serves: creates the MybatisPlusInterceptor
// and hands it to every MybatisPlusInterceptorCustomizer bean in order. A host application imports it.
package com.garnedor.hussar.support.mp.config;

import com.baomidou.mybatisplus.extension.plugins.MybatisPlusInterceptor;
import com.garnedor.hussar.support.mp.customizer.MybatisPlusInterceptorCustomizer;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class MybatisPlusInterceptorConfig {

    @Bean
    public MybatisPlusInterceptor mybatisPlusInterceptor(ObjectProvider<MybatisPlusInterceptorCustomizer> customizers) {
        MybatisPlusInterceptor interceptor = new MybatisPlusInterceptor();
        customizers.orderedStream().forEach(customizer -> customizer.customize(interceptor));
        return interceptor;
    }
}
