/*
 * One comment row. A reply points at its parent comment and its top comment, and each row keeps
 * its own like and reply counters.
 */
package com.ixvetro.modules.post.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;

import java.time.LocalDateTime;

import lombok.Data;

/**
 * 评论表，顶级评论的 parentCommentId 和 topId 为 0
 */
@Data
public class Comment {

    @TableId(type = IdType.AUTO)
    private Long id;

    private String content;

    private Long postId;

    private Long userId;

    private Long parentCommentId;

    private Long topId;

    private Long likeCount;

    private Long replyCount;

    private LocalDateTime createTime;

    private LocalDateTime updateTime;
}
