/*
 * Serves the comment REST endpoints under /comment: create, update, delete, paged root comments of
 * a post, paged replies of a comment, and like. Each handler hands its bound input straight to
 * CommentService and wraps the outcome in Result, with no checks or branching here. Success is
 * reported whenever the service call returns without throwing, so every error case listed in the
 * ApiResponses comes from the service.
 */
package com.ixvetro.modules.post.controller;

import com.ixvetro.common.domain.Result;
import com.ixvetro.common.domain.page.PageResponse;
import com.ixvetro.modules.post.dto.req.CommentPageQueryDTO;
import com.ixvetro.modules.post.dto.req.CommentSaveDTO;
import com.ixvetro.modules.post.dto.resp.CommentInfoDTO;
import com.ixvetro.modules.post.service.CommentService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;

import lombok.RequiredArgsConstructor;

import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/comment")
@RequiredArgsConstructor
@Tag(name = "评论模块", description = "评论相关接口")
public class CommentController {

    /**
     * Final, so Lombok's generated constructor takes it and Spring injects it there.
     */
    private final CommentService commentService;

    @PostMapping
    @Operation(summary = "创建评论", tags = "评论模块")
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "创建成功"),
            @ApiResponse(responseCode = "500", description = "创建失败，请稍后重试")
    })
    public Result<Void> saveComment(@RequestBody CommentSaveDTO commentSaveDTO) {
        // Create and update take the same CommentSaveDTO type. The controller only chooses which
        // service method receives it.
        commentService.saveComment(commentSaveDTO);
        return Result.success();
    }

    @PutMapping
    @Operation(summary = "更新评论", tags = "评论模块")
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "更新成功"),
            @ApiResponse(responseCode = "500", description = "更新失败，请稍后重试")
    })
    public Result<Void> updateComment(@RequestBody CommentSaveDTO commentSaveDTO) {
        commentService.updateComment(commentSaveDTO);
        return Result.success();
    }

    @DeleteMapping
    @Operation(summary = "删除评论", tags = "评论模块")
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "删除成功"),
            @ApiResponse(responseCode = "500", description = "删除失败，评论不存在或被删除")
    })
    public Result<Void> deleteComment(@RequestParam("id") Long id) {
        // The id is read from the query string, as in DELETE /comment?id=5. Spring requires it by
        // default, so a request without it fails before the service is called.
        commentService.deleteComment(id);
        return Result.success();
    }

    @GetMapping("/list")
    @Operation(summary = "根据帖子ID分页获取根评论", tags = "评论模块")
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "获取成功"),
            @ApiResponse(responseCode = "500", description = "获取失败，帖子ID不合法")
    })
    public Result<PageResponse<CommentInfoDTO>> getCommentsByPostId(CommentPageQueryDTO commentPageQueryDTO) {
        // Without @RequestBody, Spring binds this DTO from query parameters by matching field
        // names.
        PageResponse<CommentInfoDTO> commentList = commentService.getCommentsByPostId(commentPageQueryDTO);
        return Result.success(commentList);
    }

    @GetMapping("/list/reply")
    @Operation(summary = "根据评论ID获取回复", tags = "评论模块")
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "获取成功"),
            @ApiResponse(responseCode = "500", description = "获取失败，评论ID不合法")
    })
    public Result<PageResponse<CommentInfoDTO>> getReplyById(CommentPageQueryDTO commentPageQueryDTO) {
        // This uses the same query DTO as the root listing. Which of its fields the service reads
        // as the comment id is up to the service.
        PageResponse<CommentInfoDTO> commentInfoDTOList = commentService.getReplyById(commentPageQueryDTO);
        return Result.success(commentInfoDTOList);
    }

    @PutMapping("/like/{id}")
    @Operation(summary = "点赞评论", tags = "评论模块")
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "点赞成功"),
            @ApiResponse(responseCode = "500", description = "点赞失败，评论不存在或被删除")
    })
    public Result<Void> likeComment(@PathVariable("id") Long id) {
        // The id comes from the path, as in PUT /comment/like/5. The response is empty on success.
        commentService.likeComment(id);
        return Result.success();
    }
}
