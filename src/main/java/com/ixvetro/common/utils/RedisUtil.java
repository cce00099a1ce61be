/*
 * Wraps the shared RedisTemplate for value, expiry and set operations, and adds safeGet. safeGet
 * uses a Redisson lock so that one caller at a time loads a missing value from its source and
 * caches it. Every value goes through the template's typed JSON serializer.
 */
package com.ixvetro.common.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import lombok.RequiredArgsConstructor;

import org.redisson.api.RLock;
import org.redisson.api.RedissonClient;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Component;

import static com.ixvetro.common.constants.RedisConstant.SAFE_GET_LOCK_KEY_PREFIX;

/**
 * Redis 工具类，值按 RedisConfig 中的序列化方式带类型保存，读取时还原为原来的类型
 */
@Component
@RequiredArgsConstructor
public class RedisUtil {

    private final RedisTemplate<String, Object> redisTemplate;
    private final RedissonClient redissonClient;

    public RedisTemplate<String, Object> getInstance() {
        return redisTemplate;
    }

    public boolean hasKey(String key) {
        // The template may return null for hasKey; comparing with Boolean.TRUE turns null into
        // false.
        return Boolean.TRUE.equals(redisTemplate.hasKey(key));
    }

    public <T> T get(String key, Class<T> clazz) {
        // Returns null for a missing key; a stored value of another type makes clazz.cast throw
        // ClassCastException.
        return clazz.cast(redisTemplate.opsForValue().get(key));
    }

    public Long getExpire(String key, TimeUnit unit) {
        return redisTemplate.getExpire(key, unit);
    }

    public void set(String key, Object value, long time, TimeUnit unit) {
        redisTemplate.opsForValue().set(key, value, time, unit);
    }

    public void delete(String key) {
        redisTemplate.delete(key);
    }

    public void delete(Collection<String> keys) {
        redisTemplate.delete(keys);
    }

    public void expire(String key, long time, TimeUnit unit) {
        redisTemplate.expire(key, time, unit);
    }

    public void sAdd(String key, Object... values) {
        redisTemplate.opsForSet().add(key, values);
    }

    public void sRemove(String key, Object... values) {
        redisTemplate.opsForSet().remove(key, values);
    }

    public boolean sIsMember(String key, Object value) {
        return Boolean.TRUE.equals(redisTemplate.opsForSet().isMember(key, value));
    }

    public List<Integer> sGet(String key) {
        Set<Object> members = redisTemplate.opsForSet().members(key);
        List<Integer> result = new ArrayList<>();
        if (members != null) {
            // Each member is cast to Integer. A missing key yields an empty list, not null.
            members.forEach(member -> result.add((Integer) member));
        }
        return result;
    }

    /**
     * 先读缓存；未命中时加分布式锁，再查一次缓存后才调用 loader 查数据源并写入缓存，防止缓存击穿
     */
    public <T> T safeGet(String key, Class<T> clazz, Supplier<T> loader, long time, TimeUnit unit) {
        T value = get(key, clazz);
        if (value != null) {
            return value;
        }
        // The lock is named SAFE_GET_LOCK_KEY_PREFIX plus the cache key, so misses on different
        // keys do not block each other; lock() waits with no timeout.
        RLock lock = redissonClient.getLock(SAFE_GET_LOCK_KEY_PREFIX + key);
        lock.lock();
        try {
            // Checked again under the lock because another caller may have loaded and cached the
            // value while this one waited. The loader then runs once per miss, not once per
            // waiting caller.
            value = get(key, clazz);
            if (value == null) {
                value = loader.get();
                // A null from the loader is returned but not cached, so the next call takes the
                // lock and runs the loader again.
                if (value != null) {
                    set(key, value, time, unit);
                }
            }
            return value;
        } finally {
            // The finally block releases the lock even when the loader throws.
            lock.unlock();
        }
    }
}
