/*
 * Integration tests drive the user endpoints over MockMvc and then check the outcome both in the
 * JSON replies and directly in Redis and the user table. Each test registers its own accounts with
 * fresh usernames and phones from the inherited helpers, so tests do not depend on each other's
 * rows. Registration, login, logout, profile and password updates, captcha checking, anonymous ids
 * and access-token renewal are covered. Registration rules are exercised by calling
 * ValidateUserUtil directly rather than over HTTP. Local helpers build register DTOs, send hello
 * requests with optional token headers and sign JWTs whose expiry the test chooses.
 */
package com.ixvetro;

import cn.hutool.crypto.digest.BCrypt;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.ixvetro.common.domain.UserDTO;
import com.ixvetro.common.exception.UserException;
import com.ixvetro.common.utils.JWTUtil;
import com.ixvetro.common.utils.RedisUtil;
import com.ixvetro.modules.user.dto.UserRegisterDTO;
import com.ixvetro.modules.user.mapper.UserMapper;
import com.ixvetro.modules.user.utils.AnonymousUserUtil;
import com.ixvetro.modules.user.utils.ValidateUserUtil;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;

import jakarta.servlet.http.Cookie;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.mock.web.MockHttpServletResponse;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

class UserTests extends ApiTestSupport {

    /**
     * Signing key read from configuration, which lets token() mint HS512 tokens that differ from
     * issued ones only in their expiry.
     */
    @Value("${jwt.secret}")
    private String secret;

    @Autowired
    private RedisUtil redisUtil;

    @Autowired
    private StringRedisTemplate stringRedisTemplate;

    @Autowired
    private UserMapper userMapper;

    @Autowired
    private ValidateUserUtil validateUserUtil;

    @Autowired
    private AnonymousUserUtil anonymousUserUtil;

    @Test
    void registerSavesHashAndKeepsRefreshToken() throws Exception {
        String username = "u" + unique();
        JSONObject result = call("POST", "/user/register", null,
                Map.of("username", username, "password", "secret123", "email", username + "@campus.edu"));

        assertThat(result.getInteger("code")).isEqualTo(200);
        UserDTO user = result.getObject("data", UserDTO.class);
        assertThat(user.getUsername()).isEqualTo(username);
        assertThat(user.getAccessToken()).isNotBlank();
        assertThat(redisUtil.get("refresh_token:" + user.getUserId(), String.class)).isEqualTo(user.getRefreshToken());
        assertThat(BCrypt.checkpw("secret123", userMapper.selectById(user.getUserId()).getPassword())).isTrue();

        // The second attempt reuses the username with a different contact method, so its rejection
        // rests on the name alone.
        JSONObject again = call("POST", "/user/register", null,
                Map.of("username", username, "password", "secret123", "phone", uniquePhone()));
        assertThat(again.getString("msg")).isEqualTo("\u7528\u6237\u540d\u5df2\u5b58\u5728");
    }

    @Test
    void loginByUsernamePhoneOrEmail() throws Exception {
        String username = "u" + unique();
        String phone = uniquePhone();
        call("POST", "/user/register", null, Map.of("username", username, "password", "secret123", "phone", phone));

        // The username and the phone are both sent through the single userFlag field and must
        // resolve to the same account.
        for (String flag : new String[]{username, phone}) {
            JSONObject result = call("POST", "/user/login", null, Map.of("userFlag", flag, "password", "secret123"));
            assertThat(result.getJSONObject("data").getString("username")).isEqualTo(username);
            assertThat(result.getJSONObject("data").getString("refreshToken")).isNotBlank();
        }
        assertThat(call("POST", "/user/login", null, Map.of("userFlag", username, "password", "wrong123"))
                .getString("msg")).isEqualTo("\u5bc6\u7801\u9519\u8bef");
        // An address that was never registered reaches the not-found branch, whose message differs
        // from the wrong-password one above.
        assertThat(call("POST", "/user/login", null, Map.of("userFlag", "nobody@campus.edu", "password", "secret123"))
                .getString("msg")).isEqualTo("\u7528\u6237\u4e0d\u5b58\u5728");
    }

    @Test
    void helloNeedsAValidToken() throws Exception {
        UserDTO user = register();
        assertThat(call("POST", "/user/hello", user.getAccessToken(), null).getString("data")).isEqualTo("hello");
        // A missing token and an unparseable one are rejected with different messages.
        assertThat(call("POST", "/user/hello", null, null).getString("msg")).isEqualTo("Token格式错误");
        assertThat(call("POST", "/user/hello", "not-a-jwt", null).getString("msg")).isEqualTo("Token无效");
    }

    @Test
    void logoutBlacklistsTheAccessToken() throws Exception {
        UserDTO user = register();
        assertThat(call("POST", "/user/logout", user.getAccessToken(), null).getInteger("code")).isEqualTo(200);

        // Logout deletes the stored refresh token. The access token has not yet expired but is
        // refused afterwards, so the rejection comes from server-side state rather than from the
        // JWT's own expiry.
        assertThat(redisUtil.hasKey("refresh_token:" + user.getUserId())).isFalse();
        assertThat(call("POST", "/user/hello", user.getAccessToken(), null).getString("msg")).isEqualTo("Token已失效");
    }

    @Test
    void updateInfoAndPassword() throws Exception {
        UserDTO user = register();
        UserDTO other = register();
        String newName = "n" + unique();
        String phone = uniquePhone();

        assertThat(call("POST", "/user/info/update", user.getAccessToken(),
                Map.of("username", newName, "phone", phone)).getInteger("code")).isEqualTo(200);
        // The phone is read back from the table to show the update was persisted, not just echoed
        // in the reply.
        assertThat(userMapper.selectById(user.getUserId()).getPhone()).isEqualTo(phone);
        // Keeping one's own values is allowed, taking another user's name is not.
        assertThat(call("POST", "/user/info/update", user.getAccessToken(),
                Map.of("username", newName)).getInteger("code")).isEqualTo(200);
        assertThat(call("POST", "/user/info/update", other.getAccessToken(),
                Map.of("username", newName)).getString("msg")).isEqualTo("\u7528\u6237\u540d\u5df2\u88ab\u4f7f\u7528");

        // The new password goes as a request parameter rather than a JSON body. Reusing the
        // current password and a value failing the format rule are each refused before any change
        // is made.
        assertThat(call(post("/user/info/password").param("password", "secret123"), user.getAccessToken(), null)
                .getString("msg")).isEqualTo("\u4fee\u6539\u5bc6\u7801\u4e0d\u80fd\u4e0e\u539f\u5bc6\u7801\u76f8\u540c");
        assertThat(call(post("/user/info/password").param("password", "bad-pw"), user.getAccessToken(), null)
                .getString("msg")).isEqualTo("\u5bc6\u7801\u683c\u5f0f\u4e0d\u7b26\u5408\u8981\u6c42");
        assertThat(call(post("/user/info/password").param("password", "changed123"), user.getAccessToken(), null)
                .getInteger("code")).isEqualTo(200);
        // Logging in by the new username with the new password shows both updates took effect, and
        // the old password must now yield code 500.
        assertThat(call("POST", "/user/login", null, Map.of("userFlag", newName, "password", "changed123"))
                .getInteger("code")).isEqualTo(200);
        assertThat(call("POST", "/user/login", null, Map.of("userFlag", newName, "password", "secret123"))
                .getInteger("code")).isEqualTo(500);
    }

    @Test
    void captchaIsCheckedOnceIgnoringCase() throws Exception {
        // The image bytes come back in the body and the key in a captchaKey cookie. The answer is
        // read straight from Redis under captcha:<key>, which must have between 1 and 60 seconds
        // left.
        MockHttpServletResponse response = mockMvc.perform(get("/user/captcha")).andReturn().getResponse();
        Cookie cookie = response.getCookie("captchaKey");
        assertThat(response.getContentAsByteArray()).isNotEmpty();
        String text = stringRedisTemplate.opsForValue().get("captcha:" + cookie.getValue());
        assertThat(text).isNotBlank();
        assertThat(redisUtil.getExpire("captcha:" + cookie.getValue(), TimeUnit.SECONDS)).isBetween(1L, 60L);

        // A wrong answer does not consume the entry, since the lowercased correct answer still
        // passes next, which also shows case is ignored. Replaying the answer then fails because a
        // success removes it, and a request with no cookie gets a different message.
        assertThat(verify(cookie, "wrong").getString("msg")).isEqualTo("图形验证码错误");
        assertThat(verify(cookie, text.toLowerCase()).getInteger("code")).isEqualTo(200);
        assertThat(verify(cookie, text).getString("msg")).isEqualTo("验证码已过期，请重新获取");
        assertThat(verify(null, text).getString("msg")).isEqualTo("验证码已失效，请重新获取");
    }

    /**
     * Adds the cookie only when one is given, so the missing-key branch can be reached.
     */
    private JSONObject verify(Cookie cookie, String text) throws Exception {
        var builder = post("/user/verify-captcha");
        if (cookie != null) {
            builder.cookie(cookie);
        }
        return call(builder, null, Map.of("captcha", text));
    }

    @Test
    void anonymousIdMapsBackToTheUser() {
        // The user is built in memory with a fixed id, and the mapping is then checked through
        // Redis.
        UserDTO user = UserDTO.builder().userId(42L).username("anon-owner").build();
        String anonymousId = anonymousUserUtil.generateAnonymousId(user);

        assertThat(anonymousId).startsWith("meltenix_");
        // getRealUser must return an equal UserDTO. The anon:user:<id> entry must have about 30
        // minutes left, and the 28 to 30 range allows for rounding and test delay. An id that was
        // never generated must throw UserException.
        assertThat(anonymousUserUtil.getRealUser(anonymousId)).isEqualTo(user);
        assertThat(redisUtil.getExpire("anon:user:" + anonymousId, TimeUnit.MINUTES)).isBetween(28L, 30L);
        assertThatThrownBy(() -> anonymousUserUtil.getRealUser("meltenix_unknown")).isInstanceOf(UserException.class);
    }

    @Test
    void registrationRules() throws Exception {
        // This phone is registered first so that the last case reaches the duplicate-phone check.
        String taken = uniquePhone();
        call("POST", "/user/register", null, Map.of("username", "u" + unique(), "password", "secret123", "phone", taken));
        // Each case breaks one rule and keeps the rest valid, so the exact message shows which
        // check fired. The cases are: no username, a one-space password, no contact method, two
        // contact methods at once, a short password, a bad phone prefix, a malformed email, a
        // malformed student id and a taken phone.
        assertRejected(dto(null, "secret123", uniquePhone(), null, null), "\u7528\u6237\u540d\u4e0d\u80fd\u4e3a\u7a7a");
        assertRejected(dto("u" + unique(), " ", uniquePhone(), null, null), "\u5bc6\u7801\u4e0d\u80fd\u4e3a\u7a7a");
        assertRejected(dto("u" + unique(), "secret123", null, null, null),
                "\u5fc5\u987b\u586b\u5199\u624b\u673a\u53f7\u3001\u90ae\u7bb1\u6216\u5b66\u53f7\u5176\u4e2d\u4e00\u79cd\u6ce8\u518c\u65b9\u5f0f");
        assertRejected(dto("u" + unique(), "secret123", uniquePhone(), null, "202312345678"),
                "\u53ea\u80fd\u9009\u62e9\u4e00\u79cd\u6ce8\u518c\u65b9\u5f0f\uff08\u624b\u673a/\u90ae\u7bb1/\u5b66\u53f7\uff09");
        assertRejected(dto("u" + unique(), "short", uniquePhone(), null, null), "\u5bc6\u7801\u683c\u5f0f\u9519\u8bef");
        assertRejected(dto("u" + unique(), "secret123", "12812345678", null, null), "\u624b\u673a\u53f7\u683c\u5f0f\u9519\u8bef");
        assertRejected(dto("u" + unique(), "secret123", null, "not-an-email", null), "\u90ae\u7bb1\u683c\u5f0f\u9519\u8bef");
        assertRejected(dto("u" + unique(), "secret123", null, null, "ab12345678"), "\u5b66\u53f7\u683c\u5f0f\u9519\u8bef");
        assertRejected(dto("u" + unique(), "secret123", taken, null, null), "\u624b\u673a\u5df2\u5b58\u5728");
    }

    /**
     * Fills a register DTO through setters, where null leaves a contact method unchosen.
     */
    private UserRegisterDTO dto(String username, String password, String phone, String email, String studentId) {
        UserRegisterDTO dto = new UserRegisterDTO();
        dto.setUsername(username);
        dto.setPassword(password);
        dto.setPhone(phone);
        dto.setEmail(email);
        dto.setStudentId(studentId);
        return dto;
    }

    /**
     * Requires a UserException whose message equals the given text exactly.
     */
    private void assertRejected(UserRegisterDTO dto, String message) {
        assertThatThrownBy(() -> validateUserUtil.validateRegisterUser(dto)).isInstanceOf(UserException.class).hasMessage(message);
    }

    /**
     * A token with under half its life left, or already expired, is renewed only against the
     * stored refresh token; the interceptor hands the new one back in New-Access-Token.
     */
    @Test
    void tokenRefreshBranches() throws Exception {
        UserDTO user = register();
        // Ten minutes left falls in the under-half window the Javadoc describes. An offset of
        // -60000 ms gives a token that expired a minute ago.
        String nearlyExpired = token(user, 10 * 60 * 1000L);
        String expired = token(user, -60 * 1000L);

        MockHttpServletResponse fresh = hello(user.getAccessToken(), user.getRefreshToken());
        // A freshly issued token is not renewed, even when a refresh token is supplied.
        assertThat(fresh.getHeader("New-Access-Token")).isNull();

        for (String old : new String[]{nearlyExpired, expired}) {
            MockHttpServletResponse renewed = hello(old, user.getRefreshToken());
            String newToken = renewed.getHeader("New-Access-Token");
            assertThat(newToken).isNotBlank();
            // Renewal happens within the same request, which still reaches the endpoint and
            // returns its normal data.
            assertThat(JSON.parseObject(renewed.getContentAsString()).getString("data")).isEqualTo("hello");
            // The renewed token is itself fresh, so using it without a refresh token must not
            // trigger another renewal.
            assertThat(hello(newToken, null).getHeader("New-Access-Token")).isNull();
        }

        // An expired token is refused with the same message whether the refresh token does not
        // match the stored one or is absent.
        assertThat(JSON.parseObject(hello(expired, "other").getContentAsString()).getString("msg")).isEqualTo("refreshToken无效");
        assertThat(JSON.parseObject(hello(expired, null).getContentAsString()).getString("msg")).isEqualTo("refreshToken无效");
    }

    private MockHttpServletResponse hello(String accessToken, String refreshToken) throws Exception {
        // A Bearer header is always sent, even for a null token, which becomes the literal text
        // null. Refresh-Token is added only when one is given.
        var builder = post("/user/hello").header("Authorization", "Bearer " + accessToken);
        if (refreshToken != null) {
            builder.header("Refresh-Token", refreshToken);
        }
        return mockMvc.perform(builder).andReturn().getResponse();
    }

    /**
     * Signs an HS512 token with the configured secret, issuer JWTUtil.ISS and a JSON subject
     * holding userId and username. millisLeft sets the expiry relative to now, and a negative
     * value yields a token that has already expired.
     */
    private String token(UserDTO user, long millisLeft) {
        return Jwts.builder().signWith(SignatureAlgorithm.HS512, secret)
                .setIssuer(JWTUtil.ISS)
                .setSubject(JSON.toJSONString(Map.of("userId", user.getUserId(), "username", user.getUsername())))
                .setExpiration(new Date(System.currentTimeMillis() + millisLeft))
                .compact();
    }
}
