/*
 * Serves the post REST endpoints under /post: create, cover upload, update, delete, detail, paged
 * listing, paged listing of the caller's own posts, and like. Each handler passes its bound input
 * to PostService unchanged, and only the detail endpoint returns its DTO without wrapping it in
 * Result. Request bodies feed create and update, query parameters feed delete, detail and both
 * listings, a multipart part feeds the cover upload, and a path variable feeds like. The
 * controller does no checking, so every failure comes from the service.
 */
package com.ixvetro.modules.post.controller;

import com.ixvetro.common.domain.Result;
import com.ixvetro.common.domain.page.PageResponse;
import com.ixvetro.modules.post.dto.req.PostPageQueryDTO;
import com.ixvetro.modules.post.dto.req.PostSaveDTO;
import com.ixvetro.modules.post.dto.resp.PostBasicInfoDTO;
import com.ixvetro.modules.post.dto.resp.PostInfoDTO;
import com.ixvetro.modules.post.service.PostService;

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
import org.springframework.web.multipart.MultipartFile;

@RestController
@RequestMapping("/post")
@RequiredArgsConstructor
@Tag(name = "帖子模块", description = "帖子相关接口")
public class PostController {

    /**
     * Final, so Lombok's generated constructor takes it and Spring injects it there.
     */
    private final PostService postService;

    @PostMapping
    @Operation(summary = "创建帖子", tags = "帖子模块")
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "创建成功"),
            @ApiResponse(responseCode = "500", description = "创建失败，请稍后重试")
    })
    public Result<Void> savePost(@RequestBody PostSaveDTO postSaveDTO) {
        // Create and update share PostSaveDTO. Only the service method chosen differs.
        postService.savePost(postSaveDTO);
        return Result.success();
    }

    @PostMapping("/cover")
    @Operation(summary = "设置帖子封面", tags = "帖子模块")
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "设置成功"),
            @ApiResponse(responseCode = "500", description = "设置失败，请稍后重试")
    })
    public Result<String> setCover(@RequestParam("file") MultipartFile file) {
        // The upload must be a multipart part named "file". Whatever string the service returns
        // becomes the data of the Result.
        return Result.success(postService.setCover(file));
    }

    @PutMapping
    @Operation(summary = "更新帖子", tags = "帖子模块")
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "更新成功"),
            @ApiResponse(responseCode = "500", description = "更新失败，请稍后重试")
    })
    public Result<Void> updatePost(@RequestBody PostSaveDTO postSaveDTO) {
        postService.updatePost(postSaveDTO);
        return Result.success();
    }

    @DeleteMapping
    @Operation(summary = "删除帖子", tags = "帖子模块")
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "删除成功"),
            @ApiResponse(responseCode = "500", description = "删除失败，请稍后重试")
    })
    public Result<Void> deletePost(@RequestParam("id") Long id) {
        // The id is a required query parameter, as in DELETE /post?id=7. Without it, Spring
        // rejects the request before the service runs.
        postService.deletePost(id);
        return Result.success();
    }

    @GetMapping("/detail")
    @Operation(summary = "根据ID获取帖子详情", tags = "帖子模块")
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "获取成功"),
            @ApiResponse(responseCode = "500", description = "获取失败，帖子不存在或被删除")
    })
    public PostInfoDTO getPostDetail(@RequestParam("id") Long id) {
        // The DTO is written as the whole response body, not inside Result, so clients read its
        // fields at the top level rather than under the Result wrapper.
        return postService.getPostDetail(id);
    }

    @GetMapping("/list")
    @Operation(summary = "分页查询帖子", tags = "帖子模块")
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "获取成功"),
            @ApiResponse(responseCode = "500", description = "获取失败，请稍后重试")
    })
    public Result<PageResponse<PostBasicInfoDTO>> pagePost(PostPageQueryDTO postPageQueryDTO) {
        // Paging and filter fields are bound from query parameters by name, since there is no
        // @RequestBody.
        return Result.success(postService.pagePost(postPageQueryDTO));
    }

    @GetMapping("/of/me")
    @Operation(summary = "查看自己的帖子", tags = "帖子模块")
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "获取成功"),
            @ApiResponse(responseCode = "500", description = "获取失败，请稍后重试")
    })
    public Result<PageResponse<PostBasicInfoDTO>> pagePostOfMe(PostPageQueryDTO postPageQueryDTO) {
        // No user id is passed here, so which user counts as "me" is decided inside the service.
        // The DTO is the same one /list uses.
        return Result.success(postService.pagePostOfMe(postPageQueryDTO));
    }

    @PutMapping("/like/{id}")
    @Operation(summary = "点赞帖子", tags = "帖子模块")
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "点赞成功"),
            @ApiResponse(responseCode = "500", description = "点赞失败，帖子不存在或被删除")
    })
    public Result<Void> likePost(@PathVariable("id") Long id) {
        // The id comes from the path, as in PUT /post/like/7. Success is returned once the service
        // call completes without throwing.
        postService.likePost(id);
        return Result.success();
    }
}
