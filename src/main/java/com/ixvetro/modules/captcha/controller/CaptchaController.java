/*
 * Issues and checks image captchas in two requests. The GET endpoint draws a captcha, stores its
 * text in Redis under a random key for 60 seconds, and returns that key in a cookie along with the
 * image. The POST endpoint reads the key from the cookie, loads the stored text and compares it
 * with the submitted value, ignoring case. The stored entry is deleted only on a match, so a wrong
 * guess leaves it usable until it expires.
 */
package com.ixvetro.modules.captcha.controller;

import com.ixvetro.common.domain.Result;
import com.ixvetro.modules.captcha.utils.CaptchaUtils;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.web.bind.annotation.CookieValue;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 图形验证码相关接口
 */
@RestController
@RequestMapping("/user")
@Tag(name = "图形验证码", description = "图形验证码相关接口")
public class CaptchaController {
    @Autowired
    private RedisTemplate<String, String> redisTemplate;

    /**
     * 生成验证码图片
     */
    @GetMapping("/captcha")
    @Operation(summary = "生成验证码图片")
    public void generateCaptcha(HttpServletRequest request, HttpServletResponse res) throws IOException {
        // 创建验证码工具类
        CaptchaUtils captcha = new CaptchaUtils();
        //获取验证码图片
        BufferedImage image = captcha.getImage();
        // 将验证码文本存入 Redis，并通过 Cookie 下发对应的 key
        String text = captcha.getText();
        String captchaKey = UUID.randomUUID().toString();
        // The captcha: prefix separates these entries from other Redis keys, and the 60-second
        // expiry is why a later verify can find nothing and report the captcha as expired.
        redisTemplate.opsForValue().set("captcha:" + captchaKey, text, 60L, TimeUnit.SECONDS);
        // Path / makes the browser also send this cookie to /user/verify-captcha, where it is read
        // by name.
        Cookie cookie = new Cookie("captchaKey", captchaKey);
        cookie.setPath("/");
        res.addCookie(cookie);
        // 输出验证码图片
        CaptchaUtils.output(image, res.getOutputStream());
    }

    /**
     * 校验验证码
     */
    @PostMapping("/verify-captcha")
    public Result verifyCaptcha(@RequestBody Map<String, String> params,
                                @CookieValue(value = "captchaKey", required = false) String captchaKey,
                                HttpSession session) {
        String captcha = params.get("captcha");
        if (captchaKey == null) {
            return Result.fail(500, "验证码已失效，请重新获取");
        }
        String redisKey = "captcha:" + captchaKey;
        String correctCaptcha = redisTemplate.opsForValue().get(redisKey);
        if (correctCaptcha == null) {
            return Result.fail(500, "验证码已过期，请重新获取");
        }
        // When the body has no captcha field, captcha is null and equalsIgnoreCase returns false,
        // so the caller gets the wrong-captcha error. For example, stored aB3d matches input AB3D.
        if (correctCaptcha.equalsIgnoreCase(captcha)) {
            // 校验成功，清除验证码，防止重复使用
            redisTemplate.delete(redisKey);
            return Result.success();
        } else {
            return Result.fail(500, "图形验证码错误");
        }
    }
}
