/*
 * Prefixes for Redis keys; JWTUtil appends a user ID or a raw token to them.
 */
package com.ixvetro.common.constants;

public class RedisConstant {

    public static final String REFRESH_TOKEN_PREFIX = "refresh_token:";

    public static final String BLACKLIST_PREFIX = "blacklist:";

    public static final String SAFE_GET_LOCK_KEY_PREFIX = "safe_get_lock_key_prefix:";
}
