/*
 * Declares the Redis template bean used by the downgrade code, built from the shared Redis
 * connection factory.
 */
package com.zalvilor.config;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.core.StringRedisTemplate;

@Configuration
public class RedisDownGradeConfig {

    @Bean
    public StringRedisTemplate redisDownGradeTemplate(RedisConnectionFactory redisConnectionFactory) {
        // 服务降级使用的redis操作模板
        return new StringRedisTemplate(redisConnectionFactory);
    }
}
