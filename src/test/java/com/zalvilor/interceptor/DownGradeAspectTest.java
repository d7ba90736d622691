/*
 * Drives the demo controller through MockMvc and checks when the downgrade aspect returns a stored
 * body instead of running the method, which key it uses, and when it writes to Redis. Each test
 * reads ExampleController.CALLS before and after requests to tell a run from a cached reply.
 * clean() resets the keys and the local cache first, so switches set by one test never leak into
 * another.
 */
package com.zalvilor.interceptor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import com.github.benmanes.caffeine.cache.Cache;
import com.zalvilor.example.ExampleApplication;
import com.zalvilor.example.ExampleController;

import java.util.Arrays;
import java.util.HashMap;

import org.aspectj.lang.reflect.MethodSignature;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.web.util.NestedServletException;

@SpringBootTest(classes = ExampleApplication.class)
@AutoConfigureMockMvc
class DownGradeAspectTest {

    /**
     * Expected key for token a_7_admin and pageNo=1: role admin, page 1, and null for the unset
     * downGradeSwitch.
     */
    private static final String LIST_KEY = "dg_ExampleController_list:_admin_1_null";

    @Autowired
    private MockMvc mvc;

    @Autowired
    @Qualifier("redisDownGradeTemplate")
    private StringRedisTemplate redis;

    @Autowired
    private Cache<String, Object> caffeineCache;

    @Autowired
    private CacheService cacheService;

    @Autowired
    private DownGradeAspect downGradeAspect;

    @BeforeEach
    void clean() {
        // Caffeine is emptied too, since CacheService keeps Redis values locally and a stale copy
        // would outlive a Redis delete.
        redis.delete(redis.keys("dg_*"));
        redis.delete(Arrays.asList("service_down_grade_onOff", "downgrade_exclude_url",
                "down_grade_update_onOff"));
        caffeineCache.invalidateAll();
    }

    private String call(String url) throws Exception {
        return mvc.perform(get(url)).andReturn().getResponse().getContentAsString();
    }

    @Test
    void plainCallRunsMethodAndCachesResult() throws Exception {
        int calls = ExampleController.CALLS.get();
        String body = call("/demo/list?token=a_7_admin&pageNo=1");
        assertEquals(calls + 1, ExampleController.CALLS.get());
        // With no switch set, the body is stored unchanged, plus an _update marker key.
        assertEquals(body, redis.opsForValue().get(LIST_KEY));
        assertTrue(redis.hasKey(LIST_KEY + "_update"));
        // 方法抛出的异常交给调用方
        assertThrows(NestedServletException.class, () -> call("/demo/detail?token=error"));
    }

    @Test
    void globalSwitchServesCacheAndPassesSwitchToMethod() throws Exception {
        String body = call("/demo/list?token=a_7_admin&pageNo=1");
        // With the global switch on, the same request returns the stored body without raising
        // CALLS.
        redis.opsForValue().set("service_down_grade_onOff", "1");
        int calls = ExampleController.CALLS.get();
        assertEquals(body, call("/demo/list?token=a_7_admin&pageNo=1"));
        assertEquals(calls, ExampleController.CALLS.get());
        // 无缓存时执行方法，降级参数为全局开关的值
        assertTrue(call("/demo/list?token=a_7_admin&pageNo=2").contains("\"downGradeSwitch\":true"));
        assertEquals(calls + 1, ExampleController.CALLS.get());
        // 参数值拼接相同的请求不共用缓存
        call("/demo/list?token=a_7_admin1&pageNo=2");
        call("/demo/list?token=a_7_admin&pageNo=12");
        // Role admin1 with page 2 and role admin with page 12 read alike as admin12 when joined,
        // yet both ran, giving calls+3.
        assertEquals(calls + 3, ExampleController.CALLS.get());
        // 缓存数据无法读取时直接执行方法
        redis.opsForValue().set(LIST_KEY, "x");
        // The local copy is dropped so the unreadable x is read from Redis.
        caffeineCache.invalidateAll();
        call("/demo/list?token=a_7_admin&pageNo=1");
        assertEquals(calls + 4, ExampleController.CALLS.get());
    }

    @Test
    void urlKeyDowngradesItsPath() throws Exception {
        String body = call("/demo/list?token=a_7_admin&pageNo=1");
        redis.opsForValue().set("dg_url:demolist", "1");
        // dg_url:demolist does not match /demo/list, so the method runs and the new count changes
        // the body.
        assertFalse(body.equals(call("/demo/list?token=a_7_admin&pageNo=1")));
        // The path /demo/list is matched by dg_url:demo_list.
        redis.opsForValue().set("dg_url:demo_list", "1");
        int calls = ExampleController.CALLS.get();
        assertEquals(body, call("/demo/list?token=a_7_admin&pageNo=1"));
        assertEquals(calls, ExampleController.CALLS.get());
    }

    @Test
    void excludedUrlIsNeitherServedNorCached() throws Exception {
        redis.opsForValue().set("service_down_grade_onOff", "1");
        int calls = ExampleController.CALLS.get();
        call("/demo/detail");
        call("/demo/detail");
        // The excluded path runs every time, even with the switch on, and stores nothing.
        assertEquals(calls + 2, ExampleController.CALLS.get());
        assertTrue(redis.keys("dg_ExampleController_detail*").isEmpty());
        assertEquals("/demo/detail", redis.opsForValue().get("downgrade_exclude_url"));
        // Redis中已有的排除列表优先
        redis.opsForValue().set("downgrade_exclude_url", "/demo/list");
        // Clearing Caffeine makes the aspect read the Redis exclude list, which then blocks
        // /demo/list and stays unchanged.
        caffeineCache.invalidateAll();
        call("/demo/list?token=a_7_admin&pageNo=1");
        assertFalse(redis.hasKey(LIST_KEY));
        assertEquals("/demo/list", redis.opsForValue().get("downgrade_exclude_url"));
    }

    @Test
    void pageAboveMaxPageNoIsNotCached() throws Exception {
        // Page 4 is not stored while page 3 is, so the page limit in effect is 3.
        call("/demo/list?token=a_7_admin&pageNo=4");
        assertFalse(redis.hasKey("dg_ExampleController_list:_admin_4_null"));
        call("/demo/list?token=a_7_admin&pageNo=3");
        assertTrue(redis.hasKey("dg_ExampleController_list:_admin_3_null"));
    }

    @Test
    void tokenGivesUserLevelInKey() throws Exception {
        String body = call("/demo/list?token=a_7_admin&pageNo=1");
        redis.opsForValue().set("service_down_grade_onOff", "1");
        // b_8_admin shares the role of a_7_admin, so it gets that user's stored body.
        assertEquals(body, call("/demo/list?token=b_8_admin&pageNo=1"));

        MethodSignature signature = mock(MethodSignature.class);
        when(signature.getParameterNames()).thenReturn(new String[] {"token"});
        // For a single token parameter with prefix p, role level gives admin, user-id level gives
        // 7, none gives -, and the two-part token a_7 gives null at user-id level.
        assertEquals("dg_p:_admin", initKey(signature, "a_7_admin", DownGrade.USER_LVL_ROLE));
        assertEquals("dg_p:_7", initKey(signature, "a_7_admin", DownGrade.USER_LVL_USERID));
        assertEquals("dg_p:_-", initKey(signature, "a_7_admin", DownGrade.USER_LVL_NONE));
        assertEquals("dg_p:_null", initKey(signature, "a_7", DownGrade.USER_LVL_USERID));
    }

    private String initKey(MethodSignature signature, String token, int userCacheLvl) {
        return downGradeAspect.initKeyAndValue(signature, "p", new Object[] {token}, new HashMap<String, Object>(),
                userCacheLvl, false, DownGrade.DOWNGRADE_PARAM_NAME, "");
    }

    @Test
    void ignoredParamIsLeftOutOfKey() throws Exception {
        call("/demo/list?token=a_7_admin&pageNo=1&timestamp=5");
        assertTrue(redis.hasKey(LIST_KEY));
    }

    @Test
    void cacheIsNotRewrittenWithinIntervalOrWhenUpdateIsOff() throws Exception {
        String body = call("/demo/list?token=a_7_admin&pageNo=1");
        // This call runs the method and raises CALLS, yet Redis keeps the first body while the
        // _update key remains.
        call("/demo/list?token=a_7_admin&pageNo=1");
        assertEquals(body, redis.opsForValue().get(LIST_KEY));

        redis.delete(Arrays.asList(LIST_KEY, LIST_KEY + "_update"));
        // With both keys removed and updates switched to 0, a fresh call writes nothing.
        redis.opsForValue().set("down_grade_update_onOff", "0");
        caffeineCache.invalidateAll();
        call("/demo/list?token=a_7_admin&pageNo=1");
        assertFalse(redis.hasKey(LIST_KEY));
    }

    @Test
    void cacheServiceReadsRedisOnceThenCaffeine() {
        redis.opsForValue().set("dg_test", "a");
        assertEquals("a", cacheService.get("dg_test"));
        assertTrue(cacheService.hasKey("dg_test"));
        redis.opsForValue().set("dg_test", "b");
        // After the first read, CacheService answers from Caffeine, so Redis changes and deletes
        // go unseen until the local cache is emptied.
        assertEquals("a", cacheService.get("dg_test"));
        redis.delete("dg_test");
        assertTrue(cacheService.hasKey("dg_test"));
        caffeineCache.invalidateAll();
        assertNull(cacheService.get("dg_test"));
        assertFalse(cacheService.hasKey("dg_test"));
    }
}
