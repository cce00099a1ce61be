/*
 * Rejects bad post and comment input by throwing PostException, or UserException when nobody is
 * logged in, and returns normally when every check passes. The two field validators only inspect
 * the DTO, while the two ownership validators require a logged-in user and a non-null id, load the
 * row through its mapper, and compare its owner with the current user id. Checks run in a fixed
 * order and the first failing one decides which message is thrown.
 */
package com.ixvetro.modules.post.utils;

import cn.hutool.core.util.StrUtil;

import com.ixvetro.common.exception.PostException;
import com.ixvetro.common.exception.UserException;
import com.ixvetro.common.utils.UserContext;
import com.ixvetro.modules.post.dto.req.CommentSaveDTO;
import com.ixvetro.modules.post.dto.req.PostSaveDTO;
import com.ixvetro.modules.post.entity.Comment;
import com.ixvetro.modules.post.entity.Post;
import com.ixvetro.modules.post.mapper.CommentMapper;
import com.ixvetro.modules.post.mapper.PostMapper;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class ValidatePostUtil {

    private final PostMapper postMapper;
    private final CommentMapper commentMapper;

    /**
     * Checks title, image, content and category in that order; blank means null, empty or
     * whitespace-only for the three strings.
     */
    public void validatePost(PostSaveDTO postSaveDTO){
        if(StrUtil.isBlank(postSaveDTO.getTitle())){
            throw new PostException("标题不能为空");
        }
        if(StrUtil.isBlank(postSaveDTO.getImage())){
            throw new PostException("未设置图片");
        }
        if(StrUtil.isBlank(postSaveDTO.getContent())){
            throw new PostException("内容不能为空");
        }

        // Category must be at least 1: null, 0 and negatives are all rejected.
        if(postSaveDTO.getCategoryId() == null || postSaveDTO.getCategoryId() <= 0){
            throw new PostException("分区不合法");
        }
    }

    /**
     * Order matters for callers: missing login raises UserException before the id is even looked
     * at, then a null id, a missing row and a foreign owner each raise PostException.
     */
    public void validatePostOwnership(Long id){
        //判断用户的身份
        Long userId = UserContext.getUserId();
        if (userId == null) {
            throw new UserException("用户未登录");
        }
        if (id == null) {
            throw new PostException("传入id不能为空");
        }

        //判断帖子的合法性
        Post post = postMapper.selectById(id);
        if (post == null) {
            throw new PostException("帖子不存在");
        }
        //判断帖子所属权
        if (!userId.equals(post.getUserId())) {
            // The owner comparison above uses Long.equals, which compares values, so large boxed
            // ids still match correctly.
            throw new PostException("你无权操作他人的帖子");
        }

    }

    public void validateComment(CommentSaveDTO commentSaveDTO) {
        if (StrUtil.isBlank(commentSaveDTO.getContent())) {
            throw new PostException("内容不能为空");
        }
        // A postId of 0 passes this check, while topId below must be at least 1.
        if (commentSaveDTO.getPostId() == null || commentSaveDTO.getPostId() < 0) {
            throw new PostException("帖子id不合法");
        }
        // A null parentCommentId or topId skips its check entirely, so only present values are
        // range-checked.
        if (
                commentSaveDTO.getParentCommentId() != null
                        && commentSaveDTO.getParentCommentId() < 0
        ) {
            throw new PostException("父评论id不合法");
        }
        if (
                commentSaveDTO.getTopId() != null
                        && commentSaveDTO.getTopId() <= 0
        ) {
            throw new PostException("顶级评论id不合法");
        }
    }

    /**
     * Same login, id, existence and owner sequence as validatePostOwnership, applied to the
     * comment table.
     */
    public void validateCommentOwnership(Long id) {
        //判断用户的身份
        Long userId = UserContext.getUserId();
        if (userId == null) {
            throw new UserException("用户未登录");
        }
        if (id == null) {
            throw new PostException("传入id不能为空");
        }

        //判断评论的合法性
        Comment comment = commentMapper.selectById(id);
        if (comment == null) {
            throw new PostException("评论不存在");
        }
        //判断评论所属权
        if (!userId.equals(comment.getUserId())) {
            throw new PostException("你无权操作他人的评论");
        }
    }
}
