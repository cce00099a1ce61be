/*
 * Handles creating, editing, deleting, paging and liking comments on top of MyBatis-Plus, keeping
 * like state in Redis sets and sending reply alerts through NotificationProducer. saveComment
 * inserts the row first and then checks the post and the parent, relying on its transaction to
 * undo the insert when a check throws; it also raises reply_count on the parent and, if different,
 * on the top comment. Both paging methods pass a query wrapper to one shared helper that
 * batch-loads the authors and asks Redis whether the current user liked each row. Like toggling
 * reads and writes the same comment:like:{id} set that the helper reads, so the key format must
 * stay identical in both places.
 */
package com.ixvetro.modules.post.service.impl;

import cn.hutool.core.bean.BeanUtil;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.LambdaUpdateWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.ixvetro.common.domain.page.PageResponse;
import com.ixvetro.common.exception.PostException;
import com.ixvetro.common.exception.UserException;
import com.ixvetro.common.utils.PageUtil;
import com.ixvetro.common.utils.RedisUtil;
import com.ixvetro.common.utils.UserContext;
import com.ixvetro.modules.message.mq.domain.NotificationMessage;
import com.ixvetro.modules.post.dto.req.CommentPageQueryDTO;
import com.ixvetro.modules.post.dto.req.CommentSaveDTO;
import com.ixvetro.modules.post.dto.resp.CommentInfoDTO;
import com.ixvetro.modules.post.entity.Comment;
import com.ixvetro.modules.post.entity.Post;
import com.ixvetro.modules.post.mapper.CommentMapper;
import com.ixvetro.modules.post.mapper.PostMapper;
import com.ixvetro.modules.post.mq.producer.NotificationProducer;
import com.ixvetro.modules.post.service.CommentService;
import com.ixvetro.modules.post.utils.ValidatePostUtil;
import com.ixvetro.modules.user.entity.User;
import com.ixvetro.modules.user.mapper.UserMapper;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.BeanUtils;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@RequiredArgsConstructor
@Service
public class CommentServiceImpl extends ServiceImpl<CommentMapper, Comment> implements CommentService {

    /**
     * Checks content and comment ownership before the write methods touch the database.
     */
    private final ValidatePostUtil validatePostUtil;
    /**
     * Used for explicit queries, deletes and counter updates, beside the inherited save and
     * updateById.
     */
    private final CommentMapper commentMapper;
    private final UserMapper userMapper;
    private final NotificationProducer notificationProducer;
    /**
     * Supplies the RedisTemplate that holds one like set per comment, keyed comment:like:{id},
     * whose members are user ids.
     */
    private final RedisUtil redisUtil;
    /**
     * Used only to find the commented post's author for the notification.
     */
    private final PostMapper postMapper;

    /**
     * 保存评论
     *
     * @param commentSaveDTO 评论信息
     */
    @Transactional(rollbackFor = Exception.class)
    @Override
    public void saveComment(CommentSaveDTO commentSaveDTO) {
        // The anonymous case is rejected before any validation or write takes place.
        Long userId = UserContext.getUserId();
        if (userId == null) {
            throw new UserException("用户未登录");
        }

        // 内容校验
        validatePostUtil.validateComment(commentSaveDTO);

        // 属性拷贝
        Comment comment = BeanUtil.copyProperties(commentSaveDTO, Comment.class);

        // 设置必要属性
        comment.setUserId(UserContext.getUserId());
        comment.setCreateTime(LocalDateTime.now());
        comment.setUpdateTime(LocalDateTime.now());


        // The insert runs before the post lookup; because the method is transactional, a later
        // exception such as a missing post rolls this row back.
        boolean save = save(comment);
        if (!save) {
            throw new PostException("创建评论失败");
        }
        Long postId = commentSaveDTO.getPostId();
        Post post = postMapper.selectById(postId);
        if (post == null) {
            throw new PostException("回复的帖子不存在");
        }
        // The post author is the receiver only for top-level comments.
        Long receiveUserId = post.getUserId();
        Long parentCommentId = commentSaveDTO.getParentCommentId();
        // Only a top-level comment (no parent id) by someone other than the post author notifies
        // that author, while a reply notifies the parent comment's author further down, so one
        // comment sends at most one alert.
        if (!userId.equals(receiveUserId) && parentCommentId == null) {
            // 通知帖子发布者
            String content = String.format("%s 回复了你的帖子: %s", UserContext.getUsername(), StringUtils.abbreviate(commentSaveDTO.getContent(), 20));
            NotificationMessage notificationMessage = NotificationMessage.builder()
                    .senderId(UserContext.getUserId())
                    .senderName(UserContext.getUsername())
                    .senderAvatar(UserContext.getAvatar())
                    .receiverId(receiveUserId)
                    .content(content)
                    .messageType(0)
                    .build();
            notificationProducer.sendMessage(notificationMessage);
        }
        // An unknown parent id is rejected, and the transaction rolls the insert back.
        if (parentCommentId != null) {
            // 1. 更新父评论的回复次数
            Comment parentComment = commentMapper.selectById(parentCommentId);
            if (parentComment == null) {
                throw new PostException("回复的评论不存在");
            }
            // A count of zero updated rows throws, which also rolls back the inserted reply.
            int update = increaseReplyCount(parentCommentId);
            if (update <= 0) {
                throw new PostException("回复评论失败");
            }
            // 2. 如果父评论不是顶级评论，还需更新顶级评论的回复次数
            Long topId = commentSaveDTO.getTopId();
            // When the parent is itself the top comment, its count was already raised above, so
            // this skips a double increment.
            if (!parentCommentId.equals(topId)) {
                // For example, replying to comment 7 inside the thread of top comment 3 raises
                // reply_count on both 7 and 3, so the top comment counts every reply in its
                // thread.
                update = increaseReplyCount(topId);
                if (update <= 0) {
                    throw new PostException("回复顶级评论失败");
                }
            }

            // 3. 通知被回复评论的用户，回复自己的评论时不通知
            if (!userId.equals(parentComment.getUserId())) {
                // The same 20-character abbreviation is used, with the parent comment's author as
                // receiver.
                String content = String.format("%s 回复了你的评论: %s", UserContext.getUsername(), StringUtils.abbreviate(commentSaveDTO.getContent(), 20));
                NotificationMessage notificationMessage = NotificationMessage.builder()
                        .senderId(UserContext.getUserId())
                        .senderName(UserContext.getUsername())
                        .senderAvatar(UserContext.getAvatar())
                        .receiverId(parentComment.getUserId())
                        .content(content)
                        .messageType(0)
                        .build();
                notificationProducer.sendMessage(notificationMessage);
            }
        }
    }

    /**
     * 更新评论
     *
     * @param commentSaveDTO 评论信息
     */
    @Override
    public void updateComment(CommentSaveDTO commentSaveDTO) {
        // 内容校验
        validatePostUtil.validateComment(commentSaveDTO);
        // 权限校验
        validatePostUtil.validateCommentOwnership(commentSaveDTO.getId());

        // 属性拷贝
        Comment comment = BeanUtil.copyProperties(commentSaveDTO, Comment.class);

        // 设置必要属性
        comment.setUserId(UserContext.getUserId());
        // The owner is set to the current user, whose ownership was just checked, so the DTO
        // cannot reassign the comment to another user.
        comment.setUpdateTime(LocalDateTime.now());

        // 保存到数据库
        boolean update = updateById(comment);
        // updateById returns false when no row has the DTO's id, and that case surfaces as a
        // PostException.
        if (!update) {
            throw new PostException("更新评论失败");
        }
    }

    /**
     * 删除评论
     *
     * @param id 评论id
     */
    @Override
    public void deleteComment(Long id) {
        // 权限校验
        validatePostUtil.validateCommentOwnership(id);
        // 匹配该评论及顶级评论id为该评论的所有评论
        LambdaQueryWrapper<Comment> queryWrapper =  new LambdaQueryWrapper<Comment>(Comment.class)
                .eq(Comment::getId, id).or().eq(Comment::getTopId, id);
        // 删除评论
        int delete = commentMapper.delete(queryWrapper);
        // The wrapper matches the comment itself and every reply whose topId is this id, so
        // deleting a top comment removes its whole thread in one statement, while deleting a reply
        // removes only that row. Zero deleted rows throws.
        if (delete <= 0) {
            throw new PostException("删除评论失败");
        }
    }

    /**
     * 获取评论列表
     *
     * @param commentPageQueryDTO 评论信息
     * @return 评论分页数据
     */
    @Override
    public PageResponse<CommentInfoDTO> getCommentsByPostId(CommentPageQueryDTO commentPageQueryDTO) {
        // Null and negative post ids are rejected; zero is allowed through.
        if (commentPageQueryDTO.getPostId() == null || commentPageQueryDTO.getPostId() < 0) {
            throw new PostException("帖子id不合法");
        }
        // Only rows whose parentCommentId is 0 are listed here, newest first; replies come from
        // getReplyById.
        LambdaQueryWrapper<Comment> queryWrapper =  new LambdaQueryWrapper<Comment>(Comment.class)
                .eq(Comment::getPostId, commentPageQueryDTO.getPostId())
                .eq(Comment::getParentCommentId, 0L)
                .orderByDesc(Comment::getCreateTime);
        return getCommentInfoDTOPageResponse(commentPageQueryDTO, queryWrapper);
    }

    /**
     * Runs the page query, loads every author on the page in one selectBatchIds call, and maps
     * each row to a DTO carrying the author's name and avatar and the caller's like flag.
     */
    private PageResponse<CommentInfoDTO> getCommentInfoDTOPageResponse(CommentPageQueryDTO commentPageQueryDTO, LambdaQueryWrapper<Comment> queryWrapper) {
        IPage<Comment> commentPage = commentMapper.selectPage(PageUtil.convert(commentPageQueryDTO), queryWrapper);
        // 获取评论列表中的用户id
        List<Long> userIds = new ArrayList<>();
        commentPage.getRecords().forEach(comment -> {
            userIds.add(comment.getUserId());
        });
        // 获取用户信息
        List<User> users = userIds.isEmpty() ? List.of() : userMapper.selectBatchIds(userIds);
        // 将用户信息转换为map
        Map<Long, User> userMap = users.stream().collect(Collectors.toMap(User::getId, user -> user));
        return PageUtil.convert(commentPage, comment -> {
            CommentInfoDTO commentInfoDTO = BeanUtil.copyProperties(comment, CommentInfoDTO.class);
            // A comment whose author row is missing gets an empty User, leaving name and avatar
            // null instead of failing.
            User user = userMap.getOrDefault(comment.getUserId(), new User());
            commentInfoDTO.setUserAvatar(user.getAvatar());
            commentInfoDTO.setUserName(user.getUsername());
            // This is one Redis membership check per row, so a page of 10 comments costs 10 round
            // trips.
            commentInfoDTO.setIsLike(isLikedComment(comment.getId()));
            return commentInfoDTO;
        });
    }

    /**
     * 获取评论的子评论
     *
     * @param commentPageQueryDTO 评论信息
     * @return 子评论分页数据
     */
    @Override
    public PageResponse<CommentInfoDTO> getReplyById(CommentPageQueryDTO commentPageQueryDTO) {
        // Null and negative comment ids are rejected.
        if (commentPageQueryDTO.getCommentId() == null || commentPageQueryDTO.getCommentId() < 0) {
            throw new PostException("评论id不合法");
        }
        // Replies are matched by topId, so every nested reply in a thread comes back as one flat
        // page, newest first, and not only the direct children of the comment.
        LambdaQueryWrapper<Comment> queryWrapper =  new LambdaQueryWrapper<Comment>(Comment.class)
                .eq(Comment::getTopId, commentPageQueryDTO.getCommentId())
                .orderByDesc(Comment::getCreateTime);
        return getCommentInfoDTOPageResponse(commentPageQueryDTO, queryWrapper);
    }

    /**
     * 用户点赞或取消点赞评论
     * 1. 获取用户当前状态
     * 2. 根据当前状态执行相应操作后更新状态
     *    a. 未点赞 -> 点赞
     *       - 更新数据库点赞计数 +1
     *       - 添加用户点赞信息到Redis
     *    b. 已点赞 -> 取消点赞
     *       - 更新数据库点赞计数 -1
     *       - 从Redis中删除用户点赞信息
     *
     * @param id 评论id
     */
    @Override
    public void likeComment(Long id) {
        // 1. 获取当前用户ID
        Long userId = UserContext.getUserId();

        // 2. 构建Redis Key
        String likeCommentKey = "comment:like:" + id;
        // The current like state picks the direction, and the database counter changes before the
        // Redis set.
        RedisTemplate<String, Object> redisTemplate = redisUtil.getInstance();
        // 判断点赞状态
        if (!isLikedComment(id)) {
            // 未点赞 -> 点赞处理
            boolean success = updateCommentLikeCount(id, 1);

            // Redis changes only when the counter row was updated, so an unknown comment id leaves
            // both stores unchanged.
            if (success) {
                // 将用户ID加入点赞Set
                redisTemplate.opsForSet().add(likeCommentKey, userId);
            }
        } else {
            // 已点赞 -> 取消点赞处理
            boolean success = updateCommentLikeCount(id, -1);

            // Unliking follows the same order: the counter drops first and the set member is
            // removed only on success.
            if (success) {
                // 删除点赞记录
                redisTemplate.opsForSet().remove(likeCommentKey, userId);
            }
        }
    }

    /**
     * 判断当前用户是否对评论进行了点赞
     *
     * @param commentId 评论ID
     * @return boolean 是否已点赞
     */
    private boolean isLikedComment(Long commentId) {
        // Uses the same key format as likeComment, so both methods see the same set.
        Long userId = UserContext.getUserId();
        String likeCommentKey = "comment:like:" + commentId;
        RedisTemplate<String, Object> redisTemplate = redisUtil.getInstance();

        // A missing key or a null reply from isMember counts as not liked, because only
        // Boolean.TRUE passes this check.
        return Boolean.TRUE.equals(redisTemplate.opsForSet().isMember(likeCommentKey, userId));
    }

    /**
     * 评论的回复数加一；在 SQL 中自增，并发的回复都会计入
     *
     * @param commentId 评论ID
     * @return 更新的行数
     */
    private int increaseReplyCount(Long commentId) {
        // Passing null as the entity makes setSql the only SET clause, and the result is the
        // number of matched rows, which is 0 for an unknown id.
        return commentMapper.update(null, new LambdaUpdateWrapper<Comment>(Comment.class)
                .eq(Comment::getId, commentId)
                .setSql("reply_count = reply_count + 1"));
    }

    /**
     * 更新评论的点赞计数
     *
     * @param commentId 评论ID
     * @param increment 增量（1或-1）
     * @return 是否更新成功
     */
    private boolean updateCommentLikeCount(Long commentId, int increment) {
        // The int is concatenated directly into the SQL, so -1 yields "like_count = like_count +
        // -1", which the database reads as a decrement.
        LambdaUpdateWrapper<Comment> updateWrapper = new LambdaUpdateWrapper<Comment>(Comment.class)
                .setSql("like_count = like_count + " + increment)
                .eq(Comment::getId, commentId);

        // True only when a row with this id existed and was updated.
        return commentMapper.update(null, updateWrapper) > 0;
    }

    /**
     * Copies the same-named properties of each Comment into a fresh CommentInfoDTO with Spring's
     * BeanUtils, keeping list order; an empty input gives an empty list.
     */
    private List<CommentInfoDTO> convertToDTO(List<Comment> commentList) {
        List<CommentInfoDTO> dtos = new ArrayList<>();
        for (Comment comment : commentList) {
            CommentInfoDTO dto = new CommentInfoDTO();
            BeanUtils.copyProperties(comment, dto);
            dtos.add(dto);
        }
        return dtos;
    }

    /**
     * Builds the tree in one pass: each DTO is put into the map as it is read, and a child
     * attaches only to a parent read earlier. The input must therefore list parents before
     * children; a child whose parent comes later or is absent is left out of the result. Comments
     * with a null parentCommentId become roots in input order.
     */
    private List<CommentInfoDTO> buildNestedCommentList(List<Comment> comments) {
        // 定义一个 Map，key 是 commentId，value 是 CommentInfoDTO 对象
        Map<Long, CommentInfoDTO> map = new HashMap<>();
        // 定义一个 List，用来存放顶级评论
        List<CommentInfoDTO> rootComments = new ArrayList<>();

        // 遍历所有评论
        for (Comment comment : comments) {
            CommentInfoDTO dto = new CommentInfoDTO();
            BeanUtils.copyProperties(comment, dto); // 将 Comment 的属性拷贝到 CommentInfoDTO
            map.put(comment.getId(), dto); // 将当前评论存入 Map

            // 如果当前评论没有 parentId，说明它是顶级评论
            if (comment.getParentCommentId() == null) {
                rootComments.add(dto);
            } else {
                // 如果当前评论有 parentId，说明它是子评论
                CommentInfoDTO parentDto = map.get(comment.getParentCommentId());

                // 初始化父评论的子评论列表
                if (parentDto != null && parentDto.getCommentInfoDTOList() == null) {
                    // The child list is created lazily, on the first child a parent receives.
                    parentDto.setCommentInfoDTOList(new ArrayList<>());
                }

                // 将当前评论添加到父评论的子评论列表中
                if (parentDto != null) {
                    parentDto.getCommentInfoDTOList().add(dto);
                }
            }
        }

        // 返回嵌套结构中的顶级评论列表
        return rootComments;
    }

}
