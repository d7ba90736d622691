/*
 * Around advice for @DownGrade methods. When downgrade is on globally (a Redis flag) or for the
 * request URL, the advice answers from a JSON copy of an earlier result kept in Redis. Otherwise,
 * or on a miss, it runs the method and refreshes that copy. The cache key joins class name, method
 * name and argument values, with the token cut down to a role or user-id part. Refreshes are
 * throttled by an _update marker key, skipped for excluded URLs and pages past maxPageNo, and can
 * be turned off by a Redis flag.
 */
package com.zalvilor.interceptor;

import com.zalvilor.config.DownGradeConfig;
import com.zalvilor.util.JsonUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.reflect.MethodSignature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.stereotype.Component;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;

@Component
@Aspect
public class DownGradeAspect {

    /**
     * Global switch: the value "1" turns downgrade on for every annotated method.
     */
    private final String DG_SWITH_KEY = "service_down_grade_onOff";

    /**
     * Refresh switch: a missing value means enabled, and any value but "1" stops writing cached
     * results.
     */
    private final String DG_UPDATE_SWITCH_KEY = "down_grade_update_onOff";

    @Autowired
    @Qualifier("redisDownGradeTemplate")
    private StringRedisTemplate redisDownGradeTemplate;

    @Autowired
    private DownGradeConfig downGradeConfig;

    private Logger logger = LoggerFactory.getLogger(DownGradeAspect.class);

    @Autowired
    private CacheService cacheService;


    @Around("@annotation(com.zalvilor.interceptor.DownGrade)")
    public Object downGradePoint(ProceedingJoinPoint point) throws Throwable {
        Object result = null;
        boolean invoked = false;// 是否已调用服务，调用后的异常交给调用方
        try {
            Class clazz = point.getTarget().getClass();
            // Only the target class's own mapping is read, giving the path prefixes.
            RequestMapping requestMapping = (RequestMapping) clazz.getAnnotation(RequestMapping.class);
            Method method = ((MethodSignature) point.getSignature()).getMethod();
            // For example, class OrderController with method list gives "OrderController_list",
            // and the key prefix becomes "dg_OrderController_list:".
            String methodPath = clazz.getSimpleName() + "_" + method.getName();
            DownGrade downGrade = method.getAnnotation(DownGrade.class);
            PostMapping postMapping = method.getAnnotation(PostMapping.class);
            GetMapping getMapping = method.getAnnotation(GetMapping.class);
            Integer updateTime = downGrade.updateIntervalTime();
            updateTime = updateTime == null ? DownGrade.DEF_UPDATE_INTERVAL : updateTime.intValue();
            Integer userCacheLvl = downGrade.userCacheLvl();
            String reqPageNoName = downGrade.reqPageParamName();
            Integer maxPageNo = downGrade.maxPageNo();
            maxPageNo = maxPageNo == null ? DownGrade.DEF_MAX_PAGENO : maxPageNo.intValue();
            Integer cacheTimeHour = downGrade.cacheTimeByHour();
            cacheTimeHour = cacheTimeHour == null ? DownGrade.DEF_CACHE_HOUR : cacheTimeHour.intValue();
            String ignoreParam = downGrade.ignoreKeyParam();
            ignoreParam = ignoreParam == null ? "" : ignoreParam;
            String downGradeParamName = downGrade.downGradeParamName();
            downGradeParamName = downGradeParamName == null ? DownGrade.DOWNGRADE_PARAM_NAME : downGradeParamName;
            // Marks a downgraded request that found no cached copy; it is used only for the log
            // line below.
            Boolean faliFilterFlag = false;
            // ----------------------------------以上初始化参数------------------------------------------------
            Integer currPageNo = null;
            Map<String, Object> params = new HashMap<String, Object>();
            boolean downGradeOnOff = false;
            boolean methodDownGradeOnOff = false;
            boolean isExcludeUrl = false;
            Object[] args = point.getArgs();

            String onOff = cacheService.get(DG_SWITH_KEY);
            List<String> excludeUrlList = getExcludeUrl();
            List<String> reqUrlList = getRequestUrl(requestMapping, postMapping, getMapping);
            String key = "";
            //1，预处理先判断是否进行降级操作，当前url是否使用降级服务
            if (onOff != null && onOff.equals("1")) {
                downGradeOnOff = true;//整体服务降级
            }

            //2，生成Key验证请求
            key =
                    initKeyAndValue((MethodSignature) point.getSignature(), methodPath, args, params, userCacheLvl,
                            downGradeOnOff, downGradeParamName, ignoreParam);

            key = key.trim();
            // For example, key "dg_OrderController_list:_2_7" has the marker
            // "dg_OrderController_list:_2_7_update".
            String updateKey = key + "_update";
            // The per-URL switch is only looked up when the global switch is off, since global on
            // already covers every URL.
            if (!downGradeOnOff) {// 3.当前url下的方法是否进行降级处理操作
                methodDownGradeOnOff = existsDownGradeUrl(reqUrlList);
            }

            //4.判断url是否需要统一排除降级操作
            isExcludeUrl = isExcludeReqUrl(excludeUrlList, reqUrlList);

            //5.判断是否进行服务降级操作
            if (!isExcludeUrl && (downGradeOnOff || methodDownGradeOnOff)) {//进行服务降级
                // A hit is turned back into the method's declared return class and returned
                // without running the target.
                String data = cacheService.get(key);
                if (data != null && !data.trim().equals("")) {// 存在缓存数据则直接返回
                    result = JsonUtils.jsonToPojo(data, method.getReturnType());
                    return result;
                }
                //缓存中不存在此请求的数据
                faliFilterFlag = true;
            }

            // Set before proceed, so an exception from the target reaches the outer catch with
            // invoked true and is rethrown rather than run a second time.
            invoked = true;
            // args may have been changed by initKeyAndValue: the argument named downGradeParamName
            // now holds the global switch.
            result = point.proceed(args);//进行服务调用
            // A Redis or JSON failure while refreshing is printed and swallowed, so the caller
            // still gets the fresh result.
            try {
                //6.进行服务缓存设置,注意服务的排除
                if (!isExcludeUrl) {
                    //判断是否仍在更新间隔内
                    boolean checkUpdate = cacheService.hasKey(updateKey);
                    String updateSwitch = cacheService.get(DG_UPDATE_SWITCH_KEY);
                    updateSwitch = updateSwitch == null ? "1" : updateSwitch;
                    if (!checkUpdate) {//不频繁操作更新缓存

                        // params holds the values as used in the key. A non-numeric page value
                        // makes Integer.valueOf throw, which the inner catch swallows, so nothing
                        // is cached.
                        Object pageNo = params.get(reqPageNoName);
                        if (pageNo != null) {
                            currPageNo = Integer.valueOf(pageNo.toString());
                        }
                        // 超过最大分页不更新缓存
                        if (currPageNo != null && currPageNo > maxPageNo) {
                            // For example, with maxPageNo 3 and pageNo "5", the refresh is skipped
                            // and only pages 1 to 3 get cached.
                            checkUpdate = true;
                        }
                    }
                    if (!checkUpdate && updateSwitch.equals("1")) {//判断是否启用update
                        String data = JsonUtils.objectToJson(result);
                        // With the defaults, data lives 12 hours and the marker 5 minutes, so each
                        // key is rewritten at most once per 5 minutes while the data stays
                        // available for fallback.
                        redisDownGradeTemplate.opsForValue().set(key, data, cacheTimeHour, TimeUnit.HOURS);
                        redisDownGradeTemplate.opsForValue().set(updateKey, "1", updateTime, TimeUnit.MINUTES);
                    }

                    // Logged only when global downgrade is on and no cached copy was found.
                    if (faliFilterFlag && downGradeOnOff && !isExcludeUrl) {
                        logger.info("降级服务拦截失败-值不存在,key:{},pageName:{},pagenNoVal:{},maxPageNo:{}", key, reqPageNoName,
                                currPageNo, maxPageNo);
                    }

                }
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
        } catch (Exception e) {
            // Failures in the aspect's own setup, before the target ran, end in the fallback
            // below. Exceptions from the target itself are rethrown unchanged.
            if (invoked) {
                throw e;
            }
            e.printStackTrace();
            result = point.proceed();// 降级处理失败时直接调用服务
        }
        return result;
    }

    /**
     * 生成缓存key，并收集参数值
     *
     * @return
     */
    public String initKeyAndValue(MethodSignature methodSignature, String prefix, Object[] args,
                                  Map<String, Object> paramMap, Integer userCacheLvl, Boolean globallDownGradeSwitch,
                                  String downGradeParamName, String ignoreParam) {
        // Key format "dg_" + prefix + ":" followed by "_" + value for each kept argument. For
        // example, list(Integer pageNo=2, String token="a_42_7") at role level gives
        // "dg_OrderController_list:_2_7". The method also fills paramMap and may overwrite an
        // entry of args.
        StringBuilder key = new StringBuilder("dg_").append(prefix).append(":");
        String[] paramNames = methodSignature.getParameterNames();
        for (int i = 0; i < paramNames.length; i++) {
            Object arg = args[i];//方法参数
            Object val = arg;
            String name = paramNames[i];
            // Request objects are left out of both the key and paramMap.
            if (arg instanceof HttpServletRequest) {
                continue;
            }
            // Dates add their epoch milliseconds to the key.
            if (arg instanceof Date) {
                Date cdate = (Date) arg;
                val = cdate.getTime();
            }
            // For token "a_42_7", role level uses part 2, "7", and user-id level uses part 1,
            // "42". Level none gives "-", and any other level keeps the raw token. A token with
            // fewer than three parts yields null, appended as "null".
            if ("token".equals(name) && arg != null && arg.toString().trim().length() > 0) { // token 安全方面认证参数，取出来
                if (userCacheLvl == DownGrade.USER_LVL_ROLE) {// 角色
                    if (arg != null) {
                        val = getTokenVal(arg, 2);
                    } else {
                        val = 9;
                    }

                }
                if (userCacheLvl == DownGrade.USER_LVL_USERID) {// 用户id
                    if (arg != null) {
                        val = getTokenVal(arg, 1);
                    } else {
                        val = 9;
                    }
                }
                if (userCacheLvl == DownGrade.USER_LVL_NONE) {
                    val = "-";
                }
            }

            if (name.equals(downGradeParamName)) {// 设置参数
                // The target receives the global switch in place of this argument, while the key
                // still uses the value computed above.
                args[i] = globallDownGradeSwitch;
            }
            // Only one parameter name can be ignored. The default "" matches no parameter.
            if (!ignoreParam.equals(name)) {
                key.append("_").append(val);//被忽略的参数不参与key生成，参数值之间用_分隔
            }

            // Ignored parameters still go into paramMap, so the page number can be found even when
            // it is ignored for the key.
            paramMap.put(name, val);
        }
        return key.toString();
    }

    /**
     * Splits on "_" and returns the part at index. Tokens with fewer than three parts give null.
     */
    private String getTokenVal(Object token, int index) {
        if (token == null) {
            return null;
        }
        String[] tokenVals = token.toString().split("_");
        if (tokenVals.length < 3) {
            return null;
        }
        return tokenVals[index];
    }

    /**
     * "/order/list" becomes key "dg_url:order_list", and its value does not matter. The result is
     * true as soon as any of the request's URLs has such a key, and hits are kept locally for 30
     * seconds by hasKey.
     */
    private boolean existsDownGradeUrl(List<String> urlList) {
        boolean exists = false;
        for (String url : urlList) {
            String key = "dg_url:";
            if (url.startsWith("/")) {
                key += url.substring(1).replaceAll("/", "_");
            } else {
                key += url.replaceAll("/", "_");
            }
            exists = cacheService.hasKey(key);
            if (exists) {
                break;
            }
        }
        return exists;
    }

    /**
     * The list lives in Redis under "downgrade_exclude_url". When that is empty, the configured
     * list is written there with no expiry, so later edits in Redis take precedence.
     */
    private List<String> getExcludeUrl() {
        String excludeUrl = cacheService.get("downgrade_exclude_url");
        excludeUrl = excludeUrl == null ? "" : excludeUrl.trim();
        if (excludeUrl.length() == 0) {// 初始化
            String localExclueds = downGradeConfig.getExcludeUrls();
            excludeUrl += localExclueds == null ? "" : localExclueds;
            if (excludeUrl != null && excludeUrl.length() > 0) {
                redisDownGradeTemplate.opsForValue().set("downgrade_exclude_url", excludeUrl);
            }
        }
        // Collapses doubled commas, e.g. "/a,,/b" to "/a,/b". Entries are not trimmed, so they
        // must match paths exactly as written.
        excludeUrl = excludeUrl.replaceAll(",,", ",");
        String[] excludeUrlArr = null;
        if (excludeUrl != null && excludeUrl.trim().length() > 0) {
            excludeUrlArr = excludeUrl.split(",");
        }
        if (excludeUrlArr == null) {
            return new ArrayList<String>();
        }
        return Arrays.asList(excludeUrlArr);
    }

    private Boolean isExcludeReqUrl(List<String> excludeUrlList, List<String> reqUrlList) {
        boolean flag = false;
        for (String reqUrl : reqUrlList) {
            // Exact string match against the full paths built by getRequestUrl.
            if (excludeUrlList.contains(reqUrl)) {
                flag = true;
                break;
            }
        }
        return flag;
    }

    private List<String> getRequestUrl(RequestMapping requestMapping, PostMapping postMapping,
                                       GetMapping getMapping) {
        List<String> urlList = new ArrayList<String>();
        String[] urlArr = null;
        if (requestMapping != null) {
            String[] curlArr = requestMapping.value();
            if (curlArr != null && curlArr.length > 0) {
                urlArr = new String[curlArr.length];
                for (int i = 0; i < urlArr.length; i++) {
                    urlArr[i] = curlArr[i];
                }
            }

        }
        if (urlArr == null) {
            // 类上没有路径时只使用方法上的路径
            urlArr = new String[1];
            // The empty prefix lets a method path like "/list" stand alone as "/list".
            urlArr[0] = "";
        }
        String[] methodUrlArr = null;
        if (postMapping != null) {
            methodUrlArr = postMapping.value();
        }
        if (getMapping != null) {
            methodUrlArr = getMapping.value();
        }
        if (methodUrlArr == null) {
            return urlList;
        }
        for (String url : urlArr) {
            for (String murl : methodUrlArr) {
                String retUrl = url;
                if (!murl.startsWith("/")) {
                    retUrl += "/" + murl;
                } else {
                    retUrl += murl;
                }
                // Class "order" with method "/list" first gives "order/list", which becomes
                // "/order/list" here.
                if (!retUrl.startsWith("/")) {
                    retUrl = "/" + retUrl;
                }
                urlList.add(retUrl);
            }
        }

        return urlList;
    }

}
