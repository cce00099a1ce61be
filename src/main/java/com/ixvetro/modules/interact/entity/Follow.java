/*
 * One follow relation between two users, keyed by an auto-increment id; FollowMapper deletes and
 * counts these rows by the user pair.
 */
package com.ixvetro.modules.interact.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;

import java.time.LocalDateTime;

import lombok.Data;

/**
 * 关注表：userId 关注了 followUserId
 */
@Data
public class Follow {

    @TableId(type = IdType.AUTO)
    private Long id;

    private Long userId;

    private Long followUserId;

    private LocalDateTime createTime;
}
