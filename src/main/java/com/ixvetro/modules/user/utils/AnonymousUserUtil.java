/*
 * Maps a random anonymous id to a user's UserDTO in Redis so the real user can be recovered later.
 * generateAnonymousId stores the DTO under ANONYMOUS_KEY_PREFIX plus the new id for
 * EXPIRE_TIME_MINUTES minutes, and getRealUser reads the same key back until it expires.
 */
package com.ixvetro.modules.user.utils;

import cn.hutool.core.lang.UUID;

import com.ixvetro.common.domain.UserDTO;
import com.ixvetro.common.exception.UserException;
import com.ixvetro.common.utils.RedisUtil;
import com.ixvetro.modules.user.constant.UserConstant;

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
  /**
   * 生成匿名用户id 并在Redis中创建30分钟匿名态
   *
   * @param userDTO 用户DTO
   * @return 匿名用户id
   */
  public String generateAnonymousId(UserDTO userDTO) {
    // 生成唯一的匿名ID
    String anonymousId = UserConstant.ANONYMOUS_USER_PREFIX + UUID.randomUUID().toString().replace("-", "");
    // The cache key uses the anonymous id while the lock key below uses the user id, though both
    // share the same prefix.
    String cacheKey = UserConstant.ANONYMOUS_KEY_PREFIX + anonymousId;
    // 指定 用户id 作为 分布式锁键名
    String lockKey = UserConstant.ANONYMOUS_KEY_PREFIX + userDTO.getUserId();

    // 分布式锁
    RLock lock = redissonClient.getLock(lockKey); // 非公平排队的可重入锁
    // tryLock() without arguments returns at once instead of waiting, so a second concurrent call
    // for the same user id fails rather than queueing.
    boolean tryLock = lock.tryLock();
    // 获取不到
    if (!tryLock) {
      throw new UserException("\u533f\u540d\u9891\u7e41\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5");
    }
    try {
      // 将dto存入cacheKey为键的缓存当中
      redisUtil.set(cacheKey, userDTO, UserConstant.EXPIRE_TIME_MINUTES, TimeUnit.MINUTES);
    } finally {
      // Unlock sits in finally so a failing Redis write still releases the per-user lock.
      lock.unlock();
    }

    return anonymousId;
  }

  /**
   * 通过 anonymousId 获得 userDTO
   *
   * @param anonymousId 匿名id
   * @return userDTO
   */
  public UserDTO getRealUser(String anonymousId) {
    String cacheKey = UserConstant.ANONYMOUS_KEY_PREFIX + anonymousId;
    // 直接获得用户信息
    UserDTO user = redisUtil.get(cacheKey, UserDTO.class);

    // Null covers both an id that was never issued and one whose entry has expired.
    if (user == null) {
      throw new UserException("\u533f\u540d\u7528\u6237\u4e0d\u5b58\u5728\u6216\u5df2\u8fc7\u671f");
    }

    return user;
  }
}
