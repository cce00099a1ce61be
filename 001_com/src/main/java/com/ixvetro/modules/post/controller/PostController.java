package com.ixvetro.modules.post.controller;

import com.ixvetro.common.domain.Result;
import com.ixvetro.common.domain.page.PageResponse;
import com.ixvetro.modules.post.dto.req.PostPageQueryDTO;
import com.ixvetro.modules.post.dto.req.PostSaveDTO;
import com.ixvetro.modules.post.dto.resp.PostBasicInfoDTO;
import com.ixvetro.modules.post.entity.Post;
import com.ixvetro.modules.post.service.PostService;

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
public class PostController {

    private final PostService postService;


    @PostMapping
    public Result<Void> createPost(@RequestBody PostSaveDTO postSaveDTO) {
        postService.createPost(postSaveDTO);
        return Result.success();
    }

    /**
     * 设置笔记封面, 返回图片url
     */
    @PostMapping("/cover")
    public Result<String> setCover(@RequestParam("file") MultipartFile file) {
        return Result.success(postService.setCover(file));
    }

    @PutMapping
    public Result<Void> updatePost(@RequestBody PostSaveDTO postSaveDTO) {
        postService.updatePost(postSaveDTO);
        return Result.success();
    }

    @DeleteMapping("/{id}")
    public Result<Void> deletePost(@PathVariable Long id) {
        postService.deletePost(id);
        return Result.success();
    }

    @GetMapping("/{id}")
    public Post getPostDetail(@PathVariable Long id) {
        return postService.getPostDetail(id);
    }


    @GetMapping("/page")
    public Result<PageResponse<PostBasicInfoDTO>> pagePost(@RequestBody PostPageQueryDTO postPageQueryDTO) {
        return Result.success(postService.pagePost(postPageQueryDTO));
    }

    @GetMapping("/of/me")
    public Result<PageResponse<PostBasicInfoDTO>> pagePostOfMe(@RequestBody PostPageQueryDTO postPageQueryDTO) {
        return Result.success(postService.pagePostOfMe(postPageQueryDTO));
    }




}
