/*
 * Keeps follow relations in two stores: rows in the Follow table, and a Redis set for each user
 * under follows:{userId} holding the ids they follow. Following saves the row first and adds to
 * the set only if the save succeeded; unfollowing deletes the row and removes the id from the set
 * only if the delete succeeded. isFollow reads only the database. followCommons reads only Redis
 * to intersect two users' sets, then loads the matching users from the user table. Every operation
 * acts for the user returned by UserContext.
 */
package com.ixvetro.modules.interact.service.impl;

import cn.hutool.core.bean.BeanUtil;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.ixvetro.common.domain.UserDTO;
import com.ixvetro.common.utils.UserContext;
import com.ixvetro.modules.interact.entity.Follow;
import com.ixvetro.modules.interact.mapper.FollowMapper;
import com.ixvetro.modules.interact.service.FollowService;
import com.ixvetro.modules.user.mapper.UserMapper;

import java.time.LocalDateTime;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class FollowServiceImpl extends ServiceImpl<FollowMapper, Follow> implements FollowService {

    private final FollowMapper followMapper;
    private final UserMapper userMapper;
    private final RedisTemplate<String, Object> redisTemplate;

    /**
     * 关注或取消关注用户，同时维护 MySQL 与 Redis 中的关注关系，采用双写策略。
     *
     * @param followUserId 被关注的用户ID
     * @param isFollow true 表示关注，false 表示取消关注
     */
    @Override
    public void follow(Long followUserId, Boolean isFollow) {
        Long userId = UserContext.getUserId();
        // Must match the key format in followCommons, or the intersection would read sets this
        // method never writes.
        String key = "follows:"+userId;

        // Unboxing the Boolean here means a null isFollow throws NullPointerException before any
        // store is touched.
        if(isFollow){
            Follow follow = new Follow();
            follow.setUserId(userId);
            follow.setFollowUserId(followUserId);
            follow.setCreateTime(LocalDateTime.now());
            boolean isSuccess = this.save(follow);
            // Gating the Redis write on the insert result keeps the set from gaining an id whose
            // row was not saved.
            if(isSuccess){
                redisTemplate.opsForSet().add(key,followUserId);
            }
        }else{
            boolean isSuccess = followMapper.delete(userId, followUserId);
            if(isSuccess){
                redisTemplate.opsForSet().remove(key,followUserId);
            }
        }

    }
    /**
     * 判断当前用户是否已关注指定用户。
     *
     * @param followUserId 被查询的用户ID
     * @return true 表示已关注，false 表示未关注
     */
    @Override
    public boolean isFollow(Long followUserId) {
        //获得当前用户id
        Long userId = UserContext.getUserId();

        Integer count =  followMapper.queryCount(userId, followUserId);

        // A count of 1 or more means at least one matching row exists; 0 means not following.
        return count > 0;
    }

    /**
     * 查询当前用户与指定用户的共同关注列表，通过 Redis Set 求交集后回查数据库。
     *
     * @param id 另一位用户ID
     * @return 共同关注的用户列表，若无共同关注则返回空集合
     */
    @Override
    public List<UserDTO> followCommons(Long id) {
        Long userId = UserContext.getUserId();

        //查询两个人共同关注
        String userKey = "follows:" + userId;
        String followKey = "follows:" +id;
        // Redis computes the intersection; if user 1 follows {5,7,9} and user 2 follows {7,9,11},
        // the result is {7,9}.
        Set<Object> intersect = redisTemplate.opsForSet().intersect(userKey, followKey);
        // Returning early skips the batch user lookup when there is nothing to load.
        if (intersect == null || intersect.isEmpty()) {
            //无交集
            return Collections.emptyList();
        }
        //解析id集合

        List<Long> ids = intersect.stream()
                .map(obj -> (Long)obj)
                .collect(Collectors.toList());

        //根据交集查询用户
        return userMapper.selectBatchIds(ids).stream().map(user -> {
                    // Only properties whose names match are copied, so the primary key has to be
                    // set by hand on the next line.
                    UserDTO userDTO = BeanUtil.copyProperties(user, UserDTO.class);
                    // User 的主键叫 id，UserDTO 中叫 userId
                    userDTO.setUserId(user.getId());
                    return userDTO;
                }).toList();
    }
    
}
