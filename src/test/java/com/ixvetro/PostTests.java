/*
 * Tests the post API through the inherited call helper and postMapper: field checks on save,
 * owner-only update and delete, the open detail and list endpoints, the per-user page cache and
 * like toggling. Caching is checked by reading the Redis keys post:detail:{id} and
 * post:of:user:{userId}:page:{n}:size:{m} and their expiry directly. A third savePost argument of
 * 1 saves a post that readers see as anonymous, while 0 and null save ordinary posts.
 */
package com.ixvetro;

import com.alibaba.fastjson.JSONObject;
import com.ixvetro.common.domain.UserDTO;
import com.ixvetro.common.domain.page.PageResponse;
import com.ixvetro.common.utils.RedisUtil;
import com.ixvetro.modules.post.dto.resp.PostInfoDTO;
import com.ixvetro.modules.post.entity.Post;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;

class PostTests extends ApiTestSupport {

    @Autowired
    private RedisUtil redisUtil;

    @Test
    void saveChecksEachField() throws Exception {
        UserDTO user = register();
        String title = "t" + unique();
        Long id = savePost(user, title, null);
        Post saved = postMapper.selectById(id);
        assertThat(saved.getUserId()).isEqualTo(user.getUserId());
        // A new post starts with status 0 and no likes.
        assertThat(saved.getStatus()).isZero();
        assertThat(saved.getLiked()).isZero();

        // Each entry blanks one field of an otherwise valid body and gives the message expected
        // for it.
        Map<String, String> cases = Map.of("title", "标题不能为空", "image", "未设置图片", "content", "内容不能为空");
        for (Map.Entry<String, String> c : cases.entrySet()) {
            // A fresh body on each pass keeps exactly one field blank at a time.
            Map<String, Object> body = postBody(title, 0);
            body.put(c.getKey(), " ");
            assertThat(call("POST", "/post", user.getAccessToken(), body).getString("msg")).isEqualTo(c.getValue());
        }
        Map<String, Object> body = postBody(title, 0);
        body.put("categoryId", 0);
        assertThat(call("POST", "/post", user.getAccessToken(), body).getString("msg")).isEqualTo("分区不合法");
        // Without a token the request is refused by the token check, not by field validation.
        assertThat(call("POST", "/post", null, postBody(title, 0)).getString("msg")).isEqualTo("Token格式错误");
    }

    @Test
    void onlyTheOwnerUpdatesOrDeletes() throws Exception {
        UserDTO owner = register();
        UserDTO other = register();
        Long id = savePost(owner, "t" + unique(), 0);
        // A unique title lets the check after the update tell the changed post apart from the old
        // one.
        Map<String, Object> change = postBody("changed" + unique(), 0);
        change.put("id", id);

        assertThat(call("PUT", "/post", other.getAccessToken(), change).getString("msg")).isEqualTo("你无权操作他人的帖子");
        assertThat(call("PUT", "/post", owner.getAccessToken(), change).getInteger("code")).isEqualTo(200);
        assertThat(postMapper.selectById(id).getTitle()).isEqualTo(change.get("title"));

        assertThat(call(delete("/post").param("id", id.toString()), other.getAccessToken(), null).getString("msg"))
                .isEqualTo("你无权操作他人的帖子");
        assertThat(call(delete("/post").param("id", id.toString()), owner.getAccessToken(), null).getInteger("code")).isEqualTo(200);
        assertThat(postMapper.selectById(id)).isNull();
    }

    @Test
    void detailIsOpenCachedAndHidesAnonymousAuthors() throws Exception {
        UserDTO user = register();
        Long id = savePost(user, "t" + unique(), 0);
        Long anonymousId = savePost(user, "t" + unique(), 1);

        // Read twice, the first read filling the cache; both reads must carry the author's name
        // and a creation time.
        for (int read = 0; read < 2; read++) {
            JSONObject detail = call("GET", "/post/detail?id=" + id, null, null);
            assertThat(detail.getString("userName")).isEqualTo(user.getUsername());
            assertThat(detail.getBoolean("isLike")).isFalse();
            assertThat(detail.getString("createTime")).isNotBlank();
        }
        assertThat(redisUtil.get("post:detail:" + id, PostInfoDTO.class).getId()).isEqualTo(id);
        // The detail cache expires in about an hour; the range allows for rounding and elapsed
        // time.
        assertThat(redisUtil.getExpire("post:detail:" + id, TimeUnit.MINUTES)).isBetween(58L, 60L);

        JSONObject anonymous = call("GET", "/post/detail?id=" + anonymousId, null, null);
        // An anonymous post hides the author's name and returns an empty avatar.
        assertThat(anonymous.getString("userName")).isEqualTo("匿名用户");
        assertThat(anonymous.getString("userAvatar")).isEmpty();
        // Id 0 names no post, so a message comes back instead of a detail.
        assertThat(call("GET", "/post/detail?id=0", null, null).getString("msg")).isEqualTo("帖子不存在或被删除");
    }

    @Test
    void listIsOpenNewestFirstAndPaged() throws Exception {
        UserDTO user = register();
        savePost(user, "t" + unique(), 0);
        // create_time has whole seconds, so the newer post must come a second later.
        Thread.sleep(1100);
        String newest = "t" + unique();
        savePost(user, newest, 1);

        JSONObject page = call("GET", "/post/list?current=1&size=1", null, null).getJSONObject("data");
        // The total counts every post in the table, including posts left by other tests.
        assertThat(page.getLong("total")).isEqualTo(postMapper.selectCount(null));
        assertThat(page.getJSONArray("records")).hasSize(1);
        // Newest first: page 1 of size 1 holds the post just saved.
        assertThat(page.getJSONArray("records").getJSONObject(0).getString("title")).isEqualTo(newest);
        assertThat(page.getJSONArray("records").getJSONObject(0).getString("userName")).isEqualTo("匿名用户");
        // Without paging parameters the page size defaults to 10.
        assertThat(call("GET", "/post/list", null, null).getJSONObject("data").getLong("size")).isEqualTo(10L);
        // A page far past the end gives empty records instead of an error.
        assertThat(call("GET", "/post/list?current=1000000&size=10", null, null)
                .getJSONObject("data").getJSONArray("records")).isEmpty();
    }

    @Test
    void myPostsAreCachedPerPageAndRefreshedOnChange() throws Exception {
        UserDTO user = register();
        Long first = savePost(user, "t" + unique(), 0);
        String page = "/post/of/me?current=1&size=10";

        for (int read = 0; read < 2; read++) {
            JSONObject mine = call("GET", page, user.getAccessToken(), null).getJSONObject("data");
            assertThat(mine.getLong("total")).isEqualTo(1L);
            assertThat(mine.getJSONArray("records").getJSONObject(0).getLong("id")).isEqualTo(first);
        }
        // The cache key holds the user id, page number and page size, so each page is cached
        // apart.
        String key = "post:of:user:" + user.getUserId() + ":page:1:size:10";
        assertThat(redisUtil.get(key, PageResponse.class).getRecords()).hasSize(1);

        // Saving a new post refreshes the cached page, so the next read lists both posts instead
        // of the stale page of one.
        Long second = savePost(user, "t" + unique(), 0);
        List<Long> ids = call("GET", page, user.getAccessToken(), null).getJSONObject("data")
                .getJSONArray("records").toJavaList(JSONObject.class).stream().map(p -> p.getLong("id")).toList();
        // Only membership is checked, not order.
        assertThat(ids).containsExactlyInAnyOrder(second, first);

        call(delete("/post").param("id", second.toString()), user.getAccessToken(), null);
        // After the delete the cached page is refreshed again and the total falls back to 1.
        assertThat(call("GET", page, user.getAccessToken(), null).getJSONObject("data").getLong("total")).isEqualTo(1L);
    }

    @Test
    void likeToggles() throws Exception {
        UserDTO user = register();
        Long id = savePost(user, "t" + unique(), 0);

        // The same call made twice toggles: the first sets liked to 1 and adds the user to
        // post:like:{id}, and the second undoes both.
        call("PUT", "/post/like/" + id, user.getAccessToken(), null);
        assertThat(postMapper.selectById(id).getLiked()).isEqualTo(1L);
        assertThat(redisUtil.sIsMember("post:like:" + id, user.getUserId())).isTrue();

        call("PUT", "/post/like/" + id, user.getAccessToken(), null);
        assertThat(postMapper.selectById(id).getLiked()).isZero();
        assertThat(redisUtil.sIsMember("post:like:" + id, user.getUserId())).isFalse();
    }
}
