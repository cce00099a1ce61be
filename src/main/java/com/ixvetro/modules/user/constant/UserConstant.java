/*
 * Groups fixed values for user handling: a user-name prefix, an anonymous-user key prefix, and two
 * expiry lengths in different units.
 */
package com.ixvetro.modules.user.constant;

public class UserConstant {

    public static final String ANONYMOUS_USER_PREFIX = "meltenix_";
    /**
     * 匿名用户key前缀
     */
    public static final String ANONYMOUS_KEY_PREFIX = "anon:user:";

    /**
     * 过期时间，分钟
     */
    public static final long EXPIRE_TIME_MINUTES = 30L;

    /**
     *  天数
     */
    public static final long EXPIRE_TIME = 15L;
}
