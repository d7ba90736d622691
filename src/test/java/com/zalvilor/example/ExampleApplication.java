/*
 * Starts a Spring Boot host from test sources so the downgrade aspect and the demo controller load
 * together.
 */
package com.zalvilor.example;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * 示例宿主应用，扫描com.zalvilor下的服务降级组件
 */
@SpringBootApplication(scanBasePackages = "com.zalvilor")
public class ExampleApplication {

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }
}
