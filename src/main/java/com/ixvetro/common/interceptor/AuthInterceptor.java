/*
 * Runs before each intercepted handler. It reads both token headers and asks
 * UserLoginService.checkLogin for the user. It then passes any refreshed access token back to the
 * client and stores the user in UserContext for the handler, and afterCompletion removes that
 * entry again.
 */
package com.ixvetro.common.interceptor;

import cn.hutool.core.util.StrUtil;

import com.ixvetro.common.domain.UserDTO;
import com.ixvetro.common.utils.UserContext;
import com.ixvetro.modules.user.service.UserLoginService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;
import org.springframework.web.servlet.HandlerInterceptor;

/**
 * 登录校验拦截器：校验 Authorization 中的 accessToken（过期或即将过期时用 Refresh-Token 请求头刷新），
 * 把用户放入 UserContext，请求结束后移除
 */
@Component
@RequiredArgsConstructor
public class AuthInterceptor implements HandlerInterceptor {

    public static final String AUTHORIZATION_HEADER = "Authorization";
    public static final String REFRESH_TOKEN_HEADER = "Refresh-Token";
    /**
     * 刷新后的新 accessToken 通过这个响应头返回给客户端
     */
    public static final String NEW_ACCESS_TOKEN_HEADER = "New-Access-Token";

    private final UserLoginService userLoginService;

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) {
        String accessToken = request.getHeader(AUTHORIZATION_HEADER);
        // A missing refresh token is passed as an empty string, never null, while the access token
        // is passed exactly as read and may be null.
        String refreshToken = StrUtil.nullToEmpty(request.getHeader(REFRESH_TOKEN_HEADER));
        UserDTO user = userLoginService.checkLogin(accessToken, refreshToken);
        if (user.getAccessToken() != null) {
            response.setHeader(NEW_ACCESS_TOKEN_HEADER, user.getAccessToken());
        }
        UserContext.setUser(user);
        // preHandle never returns false, so only an exception, such as one thrown by checkLogin,
        // stops the request here.
        return true;
    }

    @Override
    public void afterCompletion(HttpServletRequest request, HttpServletResponse response, Object handler, Exception ex) {
        // Spring calls afterCompletion for every request whose preHandle returned true, even when
        // the handler threw, so the user stored above does not carry over to a later request.
        UserContext.removeUser();
    }
}
