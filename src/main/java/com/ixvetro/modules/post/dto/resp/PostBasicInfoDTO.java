/*
 * List entry for a post: its summary fields plus the author's name and avatar, with no content and
 * no like flag for the current user.
 */
package com.ixvetro.modules.post.dto.resp;

import io.swagger.v3.oas.annotations.media.Schema;

import java.time.LocalDateTime;

import lombok.Data;

@Data
@Schema(description = "帖子列表信息")
public class PostBasicInfoDTO {

    private Long id;

    private String title;

    private String image;

    private Long categoryId;

    private Long liked;

    private LocalDateTime createTime;

    private String userName;

    private String userAvatar;
}
