/*
 * Request body for creating or updating a post. The Schema annotations only document the API;
 * required and allowableValues are not checked by them.
 */
package com.ixvetro.modules.post.dto.req;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;

@Data
@Schema(description = "帖子保存DTO")
public class PostSaveDTO {

    @Schema(description = "帖子id，更新时必填")
    private Long id;

    @Schema(description = "标题", required = true)
    private String title;

    @Schema(description = "内容", required = true)
    private String content;

    @Schema(description = "封面图片url", required = true)
    private String image;

    @Schema(description = "分区id", required = true)
    private Long categoryId;

    @Schema(description = "0-公开，1-匿名", allowableValues = {"0", "1"})
    private Integer status;
}
