package com.ixvetro.modules.post.service.impl;

import cn.hutool.core.bean.BeanUtil;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.core.toolkit.Wrappers;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.ixvetro.common.domain.page.PageResponse;
import com.ixvetro.common.exception.PostException;
import com.ixvetro.common.utils.PageUtil;
import com.ixvetro.common.utils.RedisUtil;
import com.ixvetro.common.utils.UserContext;
import com.ixvetro.modules.file.service.impl.FileServiceImpl;
import com.ixvetro.modules.post.dto.req.PostPageQueryDTO;
import com.ixvetro.modules.post.dto.req.PostSaveDTO;
import com.ixvetro.modules.post.dto.resp.PostBasicInfoDTO;
import com.ixvetro.modules.post.entity.Post;
import com.ixvetro.modules.post.mapper.PostMapper;
import com.ixvetro.modules.post.service.PostService;
import com.ixvetro.modules.post.utils.ValidatePostUtil;

import java.time.LocalDateTime;
import java.util.concurrent.TimeUnit;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

@Service
@RequiredArgsConstructor
public class PostServiceImpl extends ServiceImpl<PostMapper, Post> implements PostService {

    private final PostMapper postMapper;
    private final FileServiceImpl fileService;
    private final ValidatePostUtil validatePostUtil;
    private final RedisUtil redisUtil;

    @Override
    public void createPost(PostSaveDTO postSaveDTO) {
        validatePostUtil.validatePost(postSaveDTO);
        Long userId = UserContext.getUserId();
        Post post = BeanUtil.copyProperties(postSaveDTO, Post.class);
        post.setUserId(userId);
        boolean save = this.save(post);
        if (!save) {
            throw new PostException("创建帖子失败");
        }
    }

    /**
     * 设置封面，只返回url
     */
    @Override
    public String setCover(MultipartFile cover) {
        return fileService.uploadFile(cover);
    }

    @Override
    public void updatePost(PostSaveDTO postSaveDTO) {
        validatePostUtil.validatePost(postSaveDTO);

        Post post = BeanUtil.copyProperties(postSaveDTO, Post.class);
        post.setUpdateTime(LocalDateTime.now());
        boolean save = this.updateById(post);
        if (!save) {
            throw new PostException("更新帖子失败");
        }
    }

    @Override
    public void deletePost(Long id) {
        int delete = postMapper.deleteById(id);
        if (delete <= 0) {
            throw new PostException("删除帖子失败");
        }
    }



    @Override
    public Post getPostDetail(Long id) {
        // 使用安全查询防止缓存穿透及缓存击穿
        return redisUtil.safeGet("post:detail" + id.toString(),
                Post.class,
                () -> {
                    // 数据源查询逻辑
                    Post post = this.getById(id);
                    if (post == null) {
                        throw new PostException("帖子不存在或被删除");
                    }
                    return post;
                },
                10L,
                TimeUnit.MINUTES);
    }



    @Override
    public PageResponse<PostBasicInfoDTO> pagePost(PostPageQueryDTO postPageQueryDTO) {
        LambdaQueryWrapper<Post> queryWrapper = Wrappers.lambdaQuery(Post.class)
                .orderByDesc(Post::getCreateTime);
        IPage<Post> postPage = postMapper.selectPage(PageUtil.convert(postPageQueryDTO), queryWrapper);
        return PageUtil.convert(postPage, PostBasicInfoDTO.class);
    }

    @Override
    public PageResponse<PostBasicInfoDTO> pagePostOfMe(PostPageQueryDTO postPageQueryDTO) {
        Long userId = UserContext.getUserId();
        LambdaQueryWrapper<Post> queryWrapper = Wrappers.lambdaQuery(Post.class)
                .eq(Post::getUserId, userId)
                .orderByDesc(Post::getCreateTime);
        IPage<Post> postPage = postMapper.selectPage(PageUtil.convert(postPageQueryDTO), queryWrapper);
        return PageUtil.convert(postPage, PostBasicInfoDTO.class);
    }

}
