/*
 * Runs for each bean after initialization. For the Spring MVC request mapping bean, it logs a
 * warning for each handler method whose mapping names no HTTP method, with the handler and its
 * path patterns. Every bean is returned as it came, so startup logging is the only effect.
 */
package com.garnedor.hussar.support.secure.riskprotect.filter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerMapping;

/**
 * 启动时检查处理方法的请求方式：未限定请求方式的方法同样响应GET请求，参数会暴露在URL中
 */
public class XssHandlerMappingPostProcessor implements BeanPostProcessor {

    private static final Logger LOGGER = LoggerFactory.getLogger(XssHandlerMappingPostProcessor.class);

    @Override
    public Object postProcessAfterInitialization(Object bean, String beanName) {
        if (bean instanceof RequestMappingHandlerMapping) {
            ((RequestMappingHandlerMapping) bean).getHandlerMethods().forEach((mappingInfo, handlerMethod) -> {
                // An empty method set means the mapping answers every HTTP method.
                if (mappingInfo.getMethodsCondition().getMethods().isEmpty()) {
                    LOGGER.warn("方法{}未限定请求方式，GET请求同样可访问，参数会暴露在URL中，映射路径: {}",
                            handlerMethod, mappingInfo.getPatternValues());
                }
            });
        }
        return bean;
    }
}
