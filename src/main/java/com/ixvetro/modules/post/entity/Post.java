/*
 * One post row owned by userId within a category; the post itself keeps its like count, so it can
 * be read without counting likes elsewhere.
 */
package com.ixvetro.modules.post.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;

import java.time.LocalDateTime;

import lombok.Data;

/**
 * 帖子表
 */
@Data
public class Post {

    @TableId(type = IdType.AUTO)
    private Long id;

    private Long userId;

    private String title;

    private String content;

    // 封面图片url
    private String image;

    private Long categoryId;

    // 0-公开，1-匿名
    private Integer status;

    // 点赞数
    private Long liked;

    private LocalDateTime createTime;

    private LocalDateTime updateTime;
}
