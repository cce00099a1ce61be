package com.ixvetro;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.toolkit.Wrappers;
import com.ixvetro.common.domain.UserDTO;
import com.ixvetro.modules.post.entity.Post;
import com.ixvetro.modules.post.mapper.PostMapper;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.request;

/**
 * Shared context for the job tests: the whole program on a random port against the real servers
 * started by scripts/services.sh, driven through MockMvc so requests pass the interceptor. The
 * signing key is set, so tests can sign tokens of their own.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = "jwt.secret=VGYclS4ifAuVeRrgqZ9qF3C7")
@AutoConfigureMockMvc
public abstract class ApiTestSupport {

    @Autowired
    protected MockMvc mockMvc;

    @Autowired
    protected PostMapper postMapper;

    /**
     * Unique per call, so repeated runs against the same database never collide.
     */
    protected static String unique() {
        // This is nanoTime in base 36 plus a random 0-999 suffix. For example, a nanoTime of 1000
        // gives "rs", and a suffix of 42 makes "rs42".
        return Long.toString(System.nanoTime(), 36) + ThreadLocalRandom.current().nextInt(1000);
    }

    protected static String uniquePhone() {
        // Three fixed digits plus eight zero-padded random digits make 11 digits in all. 138 is an
        // allowed prefix in PHONE_REGEX, e.g. 13800000042.
        return "138" + String.format("%08d", ThreadLocalRandom.current().nextInt(100_000_000));
    }

    /**
     * Sends a JSON request, with "Authorization: Bearer" when a token is given, and parses the
     * Result body.
     */
    protected JSONObject call(MockHttpServletRequestBuilder builder, String accessToken, Object body) throws Exception {
        if (accessToken != null) {
            builder.header("Authorization", "Bearer " + accessToken);
        }
        if (body != null) {
            builder.contentType(MediaType.APPLICATION_JSON).content(JSON.toJSONString(body));
        }
        // The body is parsed whatever the HTTP status, so callers check the code field inside the
        // Result instead.
        return JSON.parseObject(mockMvc.perform(builder).andReturn().getResponse().getContentAsString());
    }

    protected JSONObject call(String method, String url, String accessToken, Object body) throws Exception {
        return call(request(HttpMethod.valueOf(method), url), accessToken, body);
    }

    protected Map<String, Object> postBody(String title, Integer status) {
        Map<String, Object> body = new HashMap<>();
        body.put("title", title);
        body.put("content", "content of " + title);
        body.put("image", "http://127.0.0.1:9000/images/cover.jpg");
        body.put("categoryId", 1);
        body.put("status", status);
        return body;
    }

    /**
     * Saves a post through the API and finds its id by the unique title.
     */
    protected Long savePost(UserDTO user, String title, Integer status) throws Exception {
        assertThat(call("POST", "/post", user.getAccessToken(), postBody(title, status)).getInteger("code")).isEqualTo(200);
        // This relies on the title being unique, since selectOne expects at most one row.
        return postMapper.selectOne(Wrappers.<Post>lambdaQuery().eq(Post::getTitle, title)).getId();
    }

    protected UserDTO register(String username, String password) throws Exception {
        JSONObject result = call("POST", "/user/register", null,
                Map.of("username", username, "password", password, "phone", uniquePhone()));
        // data is absent when registration fails, and the caller then gets null back without any
        // assertion.
        return result.getObject("data", UserDTO.class);
    }

    protected UserDTO register() throws Exception {
        // secret123 is nine word characters, inside the 6-32 range of PASSWORD_REGEX.
        return register("u" + unique(), "secret123");
    }
}
