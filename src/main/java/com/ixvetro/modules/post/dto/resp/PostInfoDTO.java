/*
 * Detail view of one post. Beyond the list fields it adds the content, the update time and whether
 * the current user liked the post.
 */
package com.ixvetro.modules.post.dto.resp;

import io.swagger.v3.oas.annotations.media.Schema;

import java.time.LocalDateTime;

import lombok.Data;

@Data
@Schema(description = "帖子详情")
public class PostInfoDTO {

    private Long id;

    private String title;

    private String content;

    private String image;

    private Long categoryId;

    private Long liked;

    private LocalDateTime createTime;

    private LocalDateTime updateTime;

    private String userName;

    private String userAvatar;

    @Schema(description = "当前用户是否点过赞")
    private Boolean isLike;
}
