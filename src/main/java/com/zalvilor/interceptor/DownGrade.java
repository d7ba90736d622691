package com.zalvilor.interceptor;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 服务降级注解，
 *   1.可设置最大分页，超过最大分页的请求不更新缓存
 *   2.可统一控制开停服务降级策略
 *   3.可按URL级别控制服务降级策略
 *   4.可进行分角色或者用户的服务降级
 *   5.可统一进行服务的排除，去除不需要服务降级操作
 *   6.可设置服务降级参数名称，该名称的方法参数会被传入全局降级开关的值。
 */
@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface DownGrade {

    /**
     * 角色
     */
	 static final int USER_LVL_ROLE         =     0;
    /**
     * 用户id
     */
    static final int USER_LVL_USERID       =     1;
    /**
     * 匿名用户，无角色概念
     */
    static final int USER_LVL_NONE         =     -1;
    /**
     * 关闭服务降级默认的参数名称
     */
    static final String DOWNGRADE_PARAM_NAME       =       "downGradeSwitch";
    /**
     * 默认缓存时间，间隔12个小时更新
     */
    static final int DEF_CACHE_HOUR                     = 12;
    /**
     * 默认最大分页下标
     */
    static final int DEF_MAX_PAGENO                     = 3;
    /**
     * 默认更新缓存间隔，单位分钟
     */
    static final int DEF_UPDATE_INTERVAL                     = 5;


    /**
     * 最大缓存分页，请求的分页大于此值时不更新缓存
     * @return
     */
    int maxPageNo()  default  DEF_MAX_PAGENO;
    /**
     * 设置更新缓存时间间隔，单位分钟
     * 当前请求服务降级参数key，获取服务降级缓存数据的时候，
     * 判断是否存在该标识key，如果不存在则更新缓存数据
     * @return
     */
    int updateIntervalTime()  default  DEF_UPDATE_INTERVAL;
    /**
     * 设置方法参数中的分页参数名称，用于获取当前请求的分页大小
     * @return
     */
    String reqPageParamName()   default "pageNo";
    /**
     * -1，不需要用户角色的缓存key生成
     * 1，用户id级别生成缓存key,
     * 0，用户角色缓存key，同一个角色同步更新
     * @return
     */
    int userCacheLvl() default USER_LVL_ROLE;

    /**
     * 服务降级参数名称，该名称的方法参数会被设置为全局服务降级开关的值
     * @return
     */
    String downGradeParamName() default DOWNGRADE_PARAM_NAME;
    /**
     * 服务降级缓存时间，单位小时，默认12小时
     * @return
     */
    int cacheTimeByHour()  default  DEF_CACHE_HOUR;
    /**
     * 缓存时候，缓存的key忽略的参数名称
     * @return
     */
    String ignoreKeyParam()                  default    "";

}
