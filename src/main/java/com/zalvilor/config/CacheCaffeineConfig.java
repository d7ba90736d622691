/*
 * Builds the local Caffeine cache that CacheService puts in front of Redis, so a value fetched
 * from Redis is served in-process for up to 30 seconds after it is stored.
 */
package com.zalvilor.config;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import java.util.concurrent.TimeUnit;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration("downGradeCacheCaffeineConfig")
public class CacheCaffeineConfig {

    @Bean
    public Cache<String, Object> caffeineCache() {
        // Once 1000 entries are held, Caffeine evicts by its own size policy, and such keys are
        // fetched from Redis again.
        return Caffeine.newBuilder()
                // 设置最后一次写入后经过固定时间过期
                .expireAfterWrite(30, TimeUnit.SECONDS)
                // 初始的缓存空间大小
                .initialCapacity(100)
                // 缓存的最大条数
                .maximumSize(1000)
                .build();

    }
}
