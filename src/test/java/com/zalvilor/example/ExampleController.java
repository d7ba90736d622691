/*
 * Demo REST endpoints used as targets for the downgrade tests. Both methods raise the shared CALLS
 * counter only when their body really runs, so a caller can tell a cached reply from a real
 * execution.
 */
package com.zalvilor.example;

import com.zalvilor.interceptor.DownGrade;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/demo")
public class ExampleController {

    /**
     * 方法真实执行的次数
     */
    public static final AtomicInteger CALLS = new AtomicInteger();

    /**
     * timestamp is left out of the cache key, so requests that differ only in timestamp share one
     * stored response.
     */
    @DownGrade(ignoreKeyParam = "timestamp")
    @GetMapping("/list")
    public Map<String, Object> list(@RequestParam(required = false) String token,
                                    @RequestParam(required = false) Integer pageNo,
                                    @RequestParam(required = false) Boolean downGradeSwitch,
                                    @RequestParam(required = false) Long timestamp) {
        Map<String, Object> body = new HashMap<String, Object>();
        body.put("calls", CALLS.incrementAndGet());
        // Echoes the switch value so tests can see what the aspect passed in.
        body.put("downGradeSwitch", downGradeSwitch);
        return body;
    }

    /**
     * 在downgrade.exclude-urls中排除的路径
     */
    @DownGrade
    @GetMapping("/detail")
    public Map<String, Object> detail(@RequestParam(required = false) String token) {
        // Lets tests check that a method exception reaches the caller.
        if ("error".equals(token)) {
            throw new IllegalArgumentException("token错误");
        }
        Map<String, Object> body = new HashMap<String, Object>();
        body.put("calls", CALLS.incrementAndGet());
        return body;
    }
}
