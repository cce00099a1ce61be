/*
 * Registers the authentication interceptor with Spring MVC. It runs on every handled request
 * except the listed public paths: login, registration, both captcha endpoints, post and comment
 * listings, and one open API channel.
 */
package com.ixvetro.common.config;

import com.ixvetro.common.interceptor.AuthInterceptor;

import lombok.RequiredArgsConstructor;

import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

@Configuration
@RequiredArgsConstructor
public class WebMvcConfig implements WebMvcConfigurer {
    private final AuthInterceptor authInterceptor;

    @Override
    public void addInterceptors(InterceptorRegistry registry) {
        // These are exact paths without wildcards, so a sub-path such as /post/detail/5 still
        // passes through the interceptor, and any new public endpoint must be added here.
        registry.addInterceptor(authInterceptor)
                .excludePathPatterns(
                        "/user/login",
                        "/user/register",
                        "/user/captcha",
                        "/user/verify-captcha",
                        "/post/list",
                        "/post/detail",
                        "/comment/list",
                        "/comment/list/reply",
                        "/openapi/meltenix-channel"
                );
    }
}
