package com.ixvetro.modules.user.utils;

import cn.hutool.core.lang.UUID;

import com.ixvetro.common.domain.UserDTO;
import com.ixvetro.common.exception.UserException;
import com.ixvetro.common.utils.RedisUtil;

import java.util.concurrent.TimeUnit;

import lombok.RequiredArgsConstructor;

import org.redisson.api.RLock;
import org.redisson.api.RedissonClient;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class AnonymousUserUtil {
    private final RedisUtil redisUtil;
    private final RedissonClient redissonClient;

    // 生成“匿名用户”
    public String generateAnonymousId(UserDTO userDTO) {
        // Stripping the hyphens leaves 32 hex characters after "meltenix_"; this whole string is the
        // only key getRealUser accepts.
        String anonymousId = "meltenix_" + UUID.randomUUID().toString().replace("-", "");
        String cacheKey = "anon:user:" + anonymousId;
        // 设置30分钟过期，防止永久占用缓存
        String lockKey = "anon:user:" + userDTO.getUserId();
        RLock lock = redissonClient.getLock(lockKey);
        // tryLock does not wait, so a second call for the same user while one is in progress fails
        // at once instead of queuing.
        boolean tryLock = lock.tryLock();
        if (!tryLock)
            throw new UserException("匿名频繁，请稍后重试");
        try {
            // The mapping lives 30 minutes; after that getRealUser throws for this id.
            redisUtil.set(cacheKey, userDTO, 30, TimeUnit.MINUTES);
        }
        finally{
            lock.unlock();
        }
        return anonymousId;
    }

    // 通过“匿名用户”拿到原始用户信息
    public UserDTO getRealUser(String anonymousId) {
        String cacheKey = "anon:user:" + anonymousId;
        UserDTO user = (UserDTO) redisUtil.get(cacheKey, UserDTO.class);
        // Callers never get null: an unknown or expired id ends in UserException.
        if (user == null) throw new UserException("匿名用户不存在或已过期");
        return user;
    }
}
