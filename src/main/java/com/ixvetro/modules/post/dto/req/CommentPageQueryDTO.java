package com.ixvetro.modules.post.dto.req;

import com.ixvetro.common.domain.page.PageRequest;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;

/**
 * Query parameters for paging comments; page size and number come from PageRequest, this adds only the
 * two filter ids, both of which may be null.
 */
@Data
@Schema(title = "分页查询评论请求DTO")
public class CommentPageQueryDTO extends PageRequest {

    @Schema(title = "帖子ID")
    private Long postId;

    @Schema(title = "评论ID")
    private Long commentId;

}
