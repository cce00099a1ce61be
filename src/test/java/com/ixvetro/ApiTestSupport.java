package com.ixvetro;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.ixvetro.common.domain.UserDTO;

import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.request;

/**
 * Shared context for the job tests: the whole program on a random port against the real servers
 * started by scripts/services.sh, driven through MockMvc so requests pass the interceptor.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@AutoConfigureMockMvc
public abstract class ApiTestSupport {

    @Autowired
    protected MockMvc mockMvc;

    /**
     * Unique per call, so repeated runs against the same database never collide.
     */
    protected static String unique() {
        return Long.toString(System.nanoTime(), 36) + ThreadLocalRandom.current().nextInt(1000);
    }

    protected static String uniquePhone() {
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
        return JSON.parseObject(mockMvc.perform(builder).andReturn().getResponse().getContentAsString());
    }

    protected JSONObject call(String method, String url, String accessToken, Object body) throws Exception {
        return call(request(org.springframework.http.HttpMethod.valueOf(method), url), accessToken, body);
    }

    protected UserDTO register(String username, String password) throws Exception {
        JSONObject result = call("POST", "/user/register", null,
                Map.of("username", username, "password", password, "phone", uniquePhone()));
        return result.getObject("data", UserDTO.class);
    }

    protected UserDTO register() throws Exception {
        return register("u" + unique(), "secret123");
    }
}
