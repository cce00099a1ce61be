/*
 * Request body for saving a comment: its text plus the ids that attach it to a post, a parent
 * comment and a top-level comment, with Lombok generating accessors, a builder and both
 * constructors.
 */
package com.ixvetro.modules.post.dto.req;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Schema(description = "评论保存DTO")
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CommentSaveDTO {
    @Schema(description = "评论id")
    private Long id;

    /**
     * The schema's required flag and 1 to 500 length only document the API; the annotation does
     * not enforce them.
     */
    @Schema(description = "评论内容", required = true,minLength = 1,maxLength = 500,example = "+3")
    private String content;

    @Schema(description = "评论的帖子id")
    private Long postId;

    @Schema(description = "该评论的父评论id")
    private Long parentCommentId;

    @Schema(description = "该评论的顶级评论id")
    private Long topId;
}
