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
        // All paths go through the auth interceptor except login, register and the post page
        // listing, which anonymous users must reach.
        registry.addInterceptor(authInterceptor)
                .excludePathPatterns(
                        // 放开这些路径
                        "/user/login",
                        "/user/register",
                        "/post/page"
                );
    }
}
