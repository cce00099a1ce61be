/*
 * Maps REST calls under /follow onto FollowService: a PUT follows or unfollows a user, one GET
 * reports whether the current user follows someone, and another lists users both people follow.
 * Each handler wraps the service result in Result.success. The acting user is taken from
 * UserContext inside the service and never from the request.
 */
package com.ixvetro.modules.interact.controller;

import com.ixvetro.common.domain.Result;
import com.ixvetro.common.domain.UserDTO;
import com.ixvetro.modules.interact.service.FollowService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 关注模块控制器，处理用户间的关注/取关操作、关注状态查询以及共同关注用户查询等功能。
 */
@RestController
@RequestMapping("/follow")
@RequiredArgsConstructor
@Tag(name = "关注模块", description = "用户之间互相关注模块")
public class FollowController {

    private final FollowService followService;

    /**
     * 关注或取消关注用户，根据 isFollow 参数决定操作类型。
     *
     * @param followUserId 被关注的用户ID
     * @param isFollow    true 表示关注，false 表示取消关注
     * @return 操作结果
     */
    @PutMapping("/{id}/{isFollow}")
    @Operation(summary = "关注用户", description = "关注用户，传入用户id和是否关注的状态", tags = "关注模块")
    public Result<Void> follow(@PathVariable("id") Long followUserId,
                               @PathVariable("isFollow") Boolean isFollow) {

        // The path segment is passed through unchanged and FollowServiceImpl branches on it, so
        // PUT /follow/42/true follows user 42 and PUT /follow/42/false unfollows.
        followService.follow(followUserId,isFollow);

        return Result.success();
    }

    /**
     * 查询当前登录用户是否关注了指定用户。
     *
     * @param followUserId 被查询的用户ID
     * @return 是否已关注
     */
    @GetMapping("/or/not/{id}")
    @Operation(summary = "是否关注用户", description = "传入用户id，返回是否关注该用户", tags = "关注模块")
    public Result<Boolean> isFollow(@PathVariable("id") Long followUserId) {

        // Answered from the follow table through a row count, so it does not depend on the Redis
        // follow sets.
        return Result.success(followService.isFollow(followUserId));

    }

    /**
     * 查询当前登录用户与指定用户的共同关注列表。
     *
     * @param id 另一位用户ID
     * @return 共同关注的用户列表
     */
    @GetMapping("/common/{id}")
    @Operation(summary = "关注列表", description = "传入用户id，返回该用户的关注列表", tags = "关注模块")
    public Result<List<UserDTO>> followCommons(@PathVariable("id") Long id) {

        // The list comes from intersecting the two users' Redis follow sets; an empty intersection
        // yields an empty list inside a success result.
        return Result.success(followService.followCommons(id));
    }
}
