/*
 * Handles creating, editing, deleting, reading and liking posts, using the post table through
 * MyBatis-Plus and Redis for caches and like sets. Each write first runs ValidatePostUtil checks,
 * then changes the row, then deletes the post's detail cache and every cached page of the current
 * user's posts so later reads rebuild them. The detail read and the own-posts page read go through
 * redisUtil.safeGet with a loader and a 60-minute lifetime, while the public page query is not
 * cached. Likes are kept twice: a Redis set per post holding user ids, and the liked counter
 * column, which likePost toggles together.
 */
package com.ixvetro.modules.post.service.impl;

import cn.hutool.core.bean.BeanUtil;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.core.toolkit.Wrappers;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.ixvetro.common.domain.page.PageResponse;
import com.ixvetro.common.exception.PostException;
import com.ixvetro.common.exception.UserException;
import com.ixvetro.common.utils.PageUtil;
import com.ixvetro.common.utils.RedisUtil;
import com.ixvetro.common.utils.UserContext;
import com.ixvetro.modules.file.service.impl.FileServiceImpl;
import com.ixvetro.modules.post.dto.req.PostPageQueryDTO;
import com.ixvetro.modules.post.dto.req.PostSaveDTO;
import com.ixvetro.modules.post.dto.resp.PostBasicInfoDTO;
import com.ixvetro.modules.post.dto.resp.PostInfoDTO;
import com.ixvetro.modules.post.entity.Post;
import com.ixvetro.modules.post.mapper.PostMapper;
import com.ixvetro.modules.post.service.PostService;
import com.ixvetro.modules.post.utils.ValidatePostUtil;
import com.ixvetro.modules.user.entity.User;
import com.ixvetro.modules.user.mapper.UserMapper;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

/**
 * Extending MyBatis-Plus ServiceImpl gives this.save, updateById, getById and update() on the Post
 * table; postMapper is also injected for direct selectPage and deleteById calls.
 */
@Service
@RequiredArgsConstructor
public class PostServiceImpl extends ServiceImpl<PostMapper, Post> implements PostService {

    private final PostMapper postMapper;
    private final FileServiceImpl fileService;
    private final ValidatePostUtil validatePostUtil;
    private final RedisUtil redisUtil;
    private final UserMapper userMapper;

    /**
     * Shown in place of the author's name and avatar for any post whose status is 1.
     */
    private final static String ANONYMOUS_NAME = "匿名用户";
    private final static String ANONYMOUS_AVATAR = "";

    @Override
    public void savePost(PostSaveDTO postSaveDTO) {
        // 判断用户是否登录
        Long userId = UserContext.getUserId();
        if (userId == null) {
            throw new UserException("用户未登录");
        }

        // 验证post
        validatePostUtil.validatePost(postSaveDTO);

        // dto转数据类、补全数据
        Post post = BeanUtil.copyProperties(postSaveDTO, Post.class);
        // The owner comes from the login context, so whatever the DTO held for the user id is
        // overwritten by the logged-in user's id.
        post.setUserId(UserContext.getUserId());
        post.setCreateTime(LocalDateTime.now());
        post.setUpdateTime(LocalDateTime.now());

        // 存入数据库
        boolean success = this.save(post);
        // save reports false when no row was inserted; throwing here stops the cache clearing
        // below from running for a failed write.
        if (!success) {
            throw new PostException("创建帖子失败");
        }

        // 清空缓存
        redisUtil.delete("post:detail:" + postSaveDTO.getId());
        // Page caches are stored under post:of:user:<id>:page:<n>:size:<m>, so every key under
        // that prefix is deleted.
        redisUtil.delete(redisUtil.getInstance().keys("post:of:user:" + UserContext.getUserId() + ":*"));
    }

    /**
     * Cover upload is handed whole to the file service, and its returned string is passed back
     * unchanged.
     */
    @Override
    public String setCover(MultipartFile file) {
        return fileService.uploadFile(file);
    }

    /**
     * Field validation runs before the ownership check, and the ownership check also enforces
     * login and that the row exists, so no update is attempted for another user's post.
     */
    @Override
    public void updatePost(PostSaveDTO postSaveDTO) {
        // 验证post
        validatePostUtil.validatePost(postSaveDTO);
        // 验证post存在及所属权
        validatePostUtil.validatePostOwnership(postSaveDTO.getId());

        // dto转数据类、补全数据
        Post post = BeanUtil.copyProperties(postSaveDTO, Post.class);
        // The ownership check has already proved the row's owner equals this id, so setting it
        // keeps the owner unchanged.
        post.setUserId(UserContext.getUserId());
        post.setUpdateTime(LocalDateTime.now());

        // 存入数据库
        boolean success = this.updateById(post);
        // updateById returns false when no row matched the id.
        if (!success) {
            throw new PostException("更新帖子失败");
        }

        // 清空缓存
        redisUtil.delete("post:detail:" + postSaveDTO.getId());
        // Cached pages of the user's own posts may contain the edited post, so all of them are
        // dropped, not just the one page it sits on.
        redisUtil.delete(redisUtil.getInstance().keys("post:of:user:" + UserContext.getUserId() + ":*"));
    }

    @Override
    public void deletePost(Long id) {
        // 验证post所属权（本身已经保证了用户登录）
        validatePostUtil.validatePostOwnership(id);

        // id删帖
        int delete = postMapper.deleteById(id);
        // deleteById returns the number of rows removed; zero means the row was gone by the time
        // of the delete even though the ownership check found it.
        if (delete <= 0) {
            throw new PostException("删除帖子失败");
        }

        // 清空缓存
        redisUtil.delete("post:detail:" + id);
        // Same prefix wipe as on save and update, so a deleted post never stays visible in a
        // cached own-posts page.
        redisUtil.delete(redisUtil.getInstance().keys("post:of:user:" + UserContext.getUserId() + ":*"));
    }
    @Override
    public PostInfoDTO getPostDetail(Long id) {
        // On a cache miss the loader reads the post row, throwing PostException if it is absent,
        // then fills author name and avatar from the user row; for id 42 the result is cached
        // under post:detail:42 for 60 minutes.
        PostInfoDTO detail = redisUtil.safeGet("post:detail:" + id, PostInfoDTO.class, () -> {
                    Post post = this.getById(id);
                    if (post == null) {
                        throw new PostException("帖子不存在或被删除");
                    }
                    PostInfoDTO postInfoDTO = BeanUtil.copyProperties(post, PostInfoDTO.class);

                    // 补充用户信息
                    User user = userMapper.selectOne(Wrappers.<User>lambdaQuery()
                                    .eq(User::getId, post.getUserId()));
                    postInfoDTO.setUserAvatar(user.getAvatar());
                    postInfoDTO.setUserName(user.getUsername());
                    // Anonymity is applied inside the loader, so the cached copy already carries
                    // the anonymous name and avatar for status 1 posts.
                    if(post.getStatus() == 1){
                        postInfoDTO.setUserName(ANONYMOUS_NAME);
                        postInfoDTO.setUserAvatar(ANONYMOUS_AVATAR);
                    }
                    return postInfoDTO;
                }, 60L, TimeUnit.MINUTES
        );
        // 点赞状态因用户而异，不随缓存共享
        if (detail != null) {
            // The like flag depends on who is asking, so it is set on every call after the shared
            // cached object is fetched rather than stored in the cache.
            detail.setIsLike(isLikedPost(id));
        }
        return detail;
    }

    /**
     * The public feed is read straight from the database each time, newest first; author rows for
     * the whole page are fetched in one batch instead of one query per post.
     */
    @Override
    public PageResponse<PostBasicInfoDTO> pagePost(PostPageQueryDTO postPageQueryDTO) {

        // 构建查询条件
        LambdaQueryWrapper<Post> queryWrapper = Wrappers.lambdaQuery(Post.class)
                .orderByDesc(Post::getCreateTime);
        // 执行分页
        IPage<Post> postPage = postMapper.selectPage(PageUtil.convert(postPageQueryDTO), queryWrapper);
        List<Long> userIds = new ArrayList<>();
        postPage.getRecords().forEach(post -> userIds.add(post.getUserId()));
        // An empty page skips the batch lookup entirely, leaving an empty user map.
        List<User> users = userIds.isEmpty() ? List.of() : userMapper.selectBatchIds(userIds);
        Map<Long, User> userMap = users.stream()
                .collect(Collectors.toMap(User::getId, user -> user));

        return PageUtil.convert(postPage, post -> {
            PostBasicInfoDTO postBasicInfoDTO = BeanUtil.copyProperties(post, PostBasicInfoDTO.class);

            // 补充用户信息
            User user = userMap.getOrDefault(post.getUserId(), new User());
            // An author missing from the batch result is looked up as a blank User, so that post
            // gets null name and avatar instead of throwing.
            postBasicInfoDTO.setUserAvatar(user.getAvatar());
            postBasicInfoDTO.setUserName(user.getUsername());
            if(post.getStatus() == 1){
                postBasicInfoDTO.setUserName(ANONYMOUS_NAME);
                postBasicInfoDTO.setUserAvatar(ANONYMOUS_AVATAR);
            }
            return postBasicInfoDTO;
        });
    }
    @Override
    public PageResponse<PostBasicInfoDTO> pagePostOfMe(PostPageQueryDTO postPageQueryDTO) {
        Long userId = UserContext.getUserId();
        if (userId == null) {
            throw new UserException("用户未登录");
        }
        // For user 7 asking page 2 with size 10 the key is post:of:user:7:page:2:size:10, which
        // falls under the post:of:user:7:* pattern that save, update and delete remove.
        String cacheKey = "post:of:user:" + userId + ":page:" + postPageQueryDTO.getCurrent() + ":size:" + postPageQueryDTO.getSize();
        return redisUtil.safeGet(cacheKey, PageResponse.class, () -> {
            // 构建查询条件
            LambdaQueryWrapper<Post> queryWrapper = Wrappers.lambdaQuery(Post.class)
                    .eq(Post::getUserId, userId)
                    .orderByDesc(Post::getCreateTime);
            // 执行分页
            IPage<Post> postPage = postMapper.selectPage(PageUtil.convert(postPageQueryDTO), queryWrapper);

            return PageUtil.convert(postPage, post -> {
                PostBasicInfoDTO postBasicInfoDTO = BeanUtil.copyProperties(post, PostBasicInfoDTO.class);

                // 补充用户信息
                postBasicInfoDTO.setUserAvatar(UserContext.getAvatar());
                // Every row here belongs to the logged-in user, so name and avatar come from the
                // login context instead of a user lookup.
                postBasicInfoDTO.setUserName(UserContext.getUsername());
                if(post.getStatus() == 1){
                    postBasicInfoDTO.setUserName(ANONYMOUS_NAME);
                    postBasicInfoDTO.setUserAvatar(ANONYMOUS_AVATAR);
                }
                return postBasicInfoDTO;
            });
        }, 60L, TimeUnit.MINUTES);
    }





    // ------------------点赞-----------------//

    //判断用户点过赞没
    private boolean isLikedPost(Long postId) {
        // 获取用户id
        Long userId = UserContext.getUserId();
        // A viewer who is not logged in is treated as not having liked the post.
        if(userId == null){
            //未登录说明没点赞过
            return false;
        }
        // One Redis set per post holds the ids of every user who liked it.
        String likePostKey = "post:like:" + postId;
        RedisTemplate<String, Object> redisTemplate = redisUtil.getInstance();
        // Redis SISMEMBER → 判断某个用户是否在集合里
        // 如果集合里有 userId，就返回 true
        // 否则返回 false
        return Boolean.TRUE.equals(redisTemplate.opsForSet().isMember(likePostKey, userId));
    }

    @Override
    public void likePost(Long id) {
        // 1 用户登录,建立uid和blogId关系
        Long userId = UserContext.getUserId();
        if(userId == null){
            throw new UserException("用户未登录");
        }

        String likePostKey = "post:like:" + id;
        RedisTemplate<String, Object> redisTemplate = redisUtil.getInstance();
        //2 判断是否点过
        if (!isLikedPost(id)) {
            //3.1 点了点赞,redis和数据库分别加一
            boolean success = this.update()
                    .setSql("liked = liked + 1")
                    .eq("id", id)
                    .update();
            // The set is changed only when the counter update reports success, so an update that
            // matches no row leaves both the set and the count untouched.
            if (success) {
                //以userId为元素加入集合
                redisTemplate.opsForSet().add(likePostKey, userId);
            }

        } else {
            //3.2 取消点赞，数据库redis分别减一
            boolean success = this.update()
                    .setSql("liked = liked - 1")
                    .eq("id", id)
                    .update();

            // Removal mirrors the like path: the user id leaves the set only after the counter was
            // decremented.
            if (success) {
                // 从集合中移除userId
                redisTemplate.opsForSet().remove(likePostKey, userId);
            }
        }
    }

}
