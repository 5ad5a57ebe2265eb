// Stand-in for the platform's MyBatis-Plus module, which no registry serves: the customizer hook it hands the interceptor to.
package com.garnedor.hussar.support.mp.customizer;

import com.baomidou.mybatisplus.extension.plugins.MybatisPlusInterceptor;

public interface MybatisPlusInterceptorCustomizer {

    void customize(MybatisPlusInterceptor interceptor);
}
