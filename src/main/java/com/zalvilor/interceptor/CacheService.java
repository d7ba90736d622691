/*
 * Two-level reads: the local Caffeine cache is checked first, then Redis, and any Redis hit is
 * copied locally. Nothing here writes Redis, so a local copy can lag a Redis change by up to the
 * local 30-second expiry.
 */
package com.zalvilor.interceptor;

import com.github.benmanes.caffeine.cache.Cache;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.stereotype.Service;

@Service
public class CacheService {

	@Autowired
	@Qualifier("redisDownGradeTemplate")
	private StringRedisTemplate redisDownGradeTemplate;

	@Autowired
	private Cache<String, Object> caffeineCache;

	public String get(String key) {
		String val = (String) caffeineCache.asMap().get(key);
		// An empty local string counts as a miss, so it is fetched from Redis again.
		if (val == null || val.length() == 0) {
			val = redisDownGradeTemplate.opsForValue().get(key);
			if (val != null) {
				caffeineCache.put(key, val);
			}
		}
		return val;
	}

	public Boolean hasKey(String key) {
		// Existence is cached under a suffixed key so it cannot clash with a value that get stored
		// for the same key. Only positive answers are cached, so a missing key goes to Redis on
		// every call.
		String localKey = key + "_caffeineLocal";
		Boolean isExists = caffeineCache.asMap().containsKey(localKey);
		if (!isExists) {
			isExists = redisDownGradeTemplate.hasKey(key);
			if (isExists) {
				caffeineCache.put(localKey, "1");
			}
		}
		return isExists;
	}

}
