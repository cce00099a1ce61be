package com.ixvetro.modules.post.service;

import com.ixvetro.common.domain.page.PageResponse;
import com.ixvetro.modules.post.dto.req.CommentPageQueryDTO;
import com.ixvetro.modules.post.dto.req.CommentSaveDTO;
import com.ixvetro.modules.post.dto.resp.CommentInfoDTO;

import org.springframework.stereotype.Service;

/**
 * Comment operations for posts, covering save, edit, delete, paged listing, replies and like
 * toggling.
 */
@Service
public interface CommentService{

    /**
     * 保存评论
     * @param commentSaveDTO 评论信息
     */
    void saveComment(CommentSaveDTO commentSaveDTO);

    /**
     * 修改评论
     * @param commentSaveDTO 评论信息
     */
    void updateComment(CommentSaveDTO commentSaveDTO);

    /**
     * 删除评论
     * @param id 评论id
     */
    void deleteComment(Long id);

    /**
     * 获取评论列表
     * @param commentPageQueryDTO 评论信息
     */
    PageResponse<CommentInfoDTO> getCommentsByPostId(CommentPageQueryDTO commentPageQueryDTO);

    /**
     * 获取评论的子评论
     * @param commentPageQueryDTO 评论信息
     */
    PageResponse<CommentInfoDTO> getReplyById(CommentPageQueryDTO commentPageQueryDTO);

    /**
     * 用户点赞或取消点赞评论
     * @param id 评论id
     */
    void likeComment(Long id);
}
