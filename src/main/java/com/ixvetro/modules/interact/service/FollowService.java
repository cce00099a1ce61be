package com.ixvetro.modules.interact.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.ixvetro.common.domain.UserDTO;
import com.ixvetro.modules.interact.entity.Follow;

import java.util.List;

/**
 * All operations act on behalf of the user held in UserContext, so none of them takes the current
 * user's id as a parameter.
 */
public interface FollowService extends IService<Follow> {


    /**
     * 关注用户。
     *
     * @param followUserId 被关注的用户ID
     * @param isFollow    true 表示关注，false 表示取消关注
     */
    void follow(Long followUserId, Boolean isFollow);

    /**
     * 查询当前用户是否关注了指定用户。
     *
     * @param followUserId 被关注的用户ID
     * @return 如果关注返回 true，否则返回 false
     */
    boolean isFollow(Long followUserId);

    /**
     * 查询当前用户与指定用户的共同关注列表。
     *
     * @param id 另一位用户ID
     * @return 共同关注的用户列表
     */
    List<UserDTO> followCommons(Long id);
}
