package com.garnedor.hussar.example;

import com.garnedor.hussar.support.mp.config.MybatisPlusInterceptorConfig;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Import;

/**
 * Example host application: it loads the library through auto-configuration, as any host does.
 */
@SpringBootApplication
@Import(MybatisPlusInterceptorConfig.class)
public class ExampleApplication {

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }
}
