/*
 * Exercises the comment API end to end through the inherited call helper, then checks the stored
 * rows through CommentMapper and the like sets through RedisUtil. Each test registers fresh users
 * and saves a fresh post, so no test relies on data left by another. The private comment helper
 * posts a comment and then finds its id by its unique content, because the shown checks read only
 * the code and message from the response. A reply is built by passing both its direct parent and
 * the top-level comment it sits under.
 */
package com.ixvetro;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.toolkit.Wrappers;
import com.ixvetro.common.domain.UserDTO;
import com.ixvetro.common.utils.RedisUtil;
import com.ixvetro.modules.post.entity.Comment;
import com.ixvetro.modules.post.mapper.CommentMapper;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;

class CommentTests extends ApiTestSupport {

    @Autowired
    private CommentMapper commentMapper;

    @Autowired
    private RedisUtil redisUtil;

    /**
     * Saves a comment (a reply when parent and top ids are given) and finds its id by the unique
     * content.
     */
    private Long comment(UserDTO user, Long postId, Long parentId, Long topId) throws Exception {
        // Content is made unique so the lookup below singles out this row; a repeated content
        // could match rows from other tests or runs.
        String content = "c" + unique();
        // Copied into a HashMap because Map.of gives an immutable map and the reply fields may be
        // added below.
        Map<String, Object> body = new HashMap<>(Map.of("content", content, "postId", postId));
        // For a top-level comment neither field is sent, and topId is only sent together with a
        // parent.
        if (parentId != null) {
            body.put("parentCommentId", parentId);
            body.put("topId", topId);
        }
        assertThat(call("POST", "/comment", user.getAccessToken(), body).getInteger("code")).isEqualTo(200);
        // If the comment was not saved, selectOne finds nothing and getId throws, which fails the
        // calling test.
        return commentMapper.selectOne(Wrappers.<Comment>lambdaQuery().eq(Comment::getContent, content)).getId();
    }

    @Test
    void repliesRaiseReplyCountsOnParentAndTop() throws Exception {
        UserDTO author = register();
        UserDTO reader = register();
        Long postId = savePost(author, "t" + unique(), 0);

        Long top = comment(reader, postId, null, null);
        Comment saved = commentMapper.selectById(top);
        // A top-level comment is stored with zero, not null, in both its parent id and its top id.
        assertThat(saved.getParentCommentId()).isZero();
        assertThat(saved.getTopId()).isZero();

        // A direct reply to the top comment names it as both parent and top.
        Long reply = comment(author, postId, top, top);
        assertThat(commentMapper.selectById(top).getReplyCount()).isEqualTo(1L);
        // A reply to a reply has the first reply as parent and still the top comment as top. The
        // checks show the count rises on both: the reply's count becomes 1 and the top's becomes
        // 2.
        comment(reader, postId, reply, top);
        assertThat(commentMapper.selectById(reply).getReplyCount()).isEqualTo(1L);
        assertThat(commentMapper.selectById(top).getReplyCount()).isEqualTo(2L);

        // Content made of a single space counts as blank and is refused with a message instead of
        // being saved.
        assertThat(call("POST", "/comment", reader.getAccessToken(), Map.of("content", " ", "postId", postId))
                .getString("msg")).isEqualTo("内容不能为空");
        // Post id 0 names no post, so the comment is refused.
        assertThat(call("POST", "/comment", reader.getAccessToken(), Map.of("content", "c", "postId", 0))
                .getString("msg")).isEqualTo("回复的帖子不存在");
    }

    @Test
    void listsAreOpenAndCarryAuthors() throws Exception {
        UserDTO author = register();
        Long postId = savePost(author, "t" + unique(), 0);
        // The list needs no token: a call with a null token still gets a page, with total 0 for a
        // new post.
        assertThat(call("GET", "/comment/list?postId=" + postId, null, null).getJSONObject("data").getLong("total")).isZero();

        Long top = comment(author, postId, null, null);
        comment(author, postId, top, top);

        JSONArray tops = call("GET", "/comment/list?current=1&size=10&postId=" + postId, null, null)
                .getJSONObject("data").getJSONArray("records");
        // Only top-level comments are listed, so the reply saved above is left out and there is
        // one record, not two.
        assertThat(tops).hasSize(1);
        JSONObject first = tops.getJSONObject(0);
        assertThat(first.getLong("id")).isEqualTo(top);
        assertThat(first.getString("userName")).isEqualTo(author.getUsername());
        // The caller is not logged in, so isLike comes back false.
        assertThat(first.getBoolean("isLike")).isFalse();

        JSONArray replies = call("GET", "/comment/list/reply?commentId=" + top, null, null)
                .getJSONObject("data").getJSONArray("records");
        assertThat(replies).hasSize(1);
        assertThat(replies.getJSONObject(0).getLong("parentCommentId")).isEqualTo(top);
        // Without a postId parameter the list request is refused with a message instead of
        // returning a page.
        assertThat(call("GET", "/comment/list", null, null).getString("msg")).isEqualTo("帖子id不合法");
    }

    @Test
    void onlyTheOwnerEditsOrDeletesAndDeleteTakesReplies() throws Exception {
        UserDTO owner = register();
        UserDTO other = register();
        Long postId = savePost(owner, "t" + unique(), 0);
        Long top = comment(owner, postId, null, null);
        Long reply = comment(other, postId, top, top);
        Long lone = comment(owner, postId, null, null);

        // The same map is used for the refused edit and the allowed one, so only the token differs
        // between them.
        Map<String, Object> change = Map.of("id", top, "content", "edited", "postId", postId);
        assertThat(call("PUT", "/comment", other.getAccessToken(), change).getString("msg")).isEqualTo("你无权操作他人的评论");
        assertThat(call("PUT", "/comment", owner.getAccessToken(), change).getInteger("code")).isEqualTo(200);
        assertThat(commentMapper.selectById(top).getContent()).isEqualTo("edited");

        // The id travels as a request parameter, not in a body.
        assertThat(call(delete("/comment").param("id", top.toString()), other.getAccessToken(), null).getString("msg"))
                .isEqualTo("你无权操作他人的评论");
        assertThat(call(delete("/comment").param("id", top.toString()), owner.getAccessToken(), null).getInteger("code")).isEqualTo(200);
        assertThat(commentMapper.selectById(top)).isNull();
        // Deleting the top comment also removes its reply, even though another user wrote that
        // reply.
        assertThat(commentMapper.selectById(reply)).isNull();

        // A comment with no replies is deleted the same way.
        assertThat(call(delete("/comment").param("id", lone.toString()), owner.getAccessToken(), null).getInteger("code")).isEqualTo(200);
        assertThat(commentMapper.selectById(lone)).isNull();
    }

    @Test
    void likeToggles() throws Exception {
        UserDTO user = register();
        Long id = comment(user, savePost(user, "t" + unique(), 0), null, null);

        // The same call made twice toggles the like. The first adds the user to the set
        // comment:like:{id} and sets the count to 1, and the second removes the user and brings
        // the count back to 0.
        call("PUT", "/comment/like/" + id, user.getAccessToken(), null);
        assertThat(commentMapper.selectById(id).getLikeCount()).isEqualTo(1L);
        assertThat(redisUtil.sIsMember("comment:like:" + id, user.getUserId())).isTrue();

        call("PUT", "/comment/like/" + id, user.getAccessToken(), null);
        assertThat(commentMapper.selectById(id).getLikeCount()).isZero();
        assertThat(redisUtil.sIsMember("comment:like:" + id, user.getUserId())).isFalse();
    }
}
