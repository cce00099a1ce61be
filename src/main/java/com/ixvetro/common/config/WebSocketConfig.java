/*
 * Connects the Jakarta WebSocket container to Spring. Once the embedded servlet server is up, a
 * listener stores the application context in a static field and registers WebSocketServer with the
 * container's ServerContainer. Handshake checks and endpoint creation both read that static field,
 * and the endpoint exists only after the listener has run, so the field is set before any
 * connection arrives.
 */
package com.ixvetro.common.config;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.util.StrUtil;

import com.ixvetro.common.exception.UserException;
import com.ixvetro.common.interceptor.AuthInterceptor;
import com.ixvetro.modules.message.server.WebSocketServer;
import com.ixvetro.modules.user.service.UserLoginService;

import jakarta.websocket.DeploymentException;
import jakarta.websocket.HandshakeResponse;
import jakarta.websocket.server.HandshakeRequest;
import jakarta.websocket.server.ServerContainer;
import jakarta.websocket.server.ServerEndpointConfig;

import org.springframework.boot.web.servlet.context.ServletWebServerInitializedEvent;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationListener;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * 内嵌的 Servlet 容器启动后注册 WebSocketServer；作为 @ServerEndpoint 的 configurator，
 * 让每个连接都交给 Spring 中的 WebSocketServer bean（带有它的 MessageMapper），
 * 并在握手时按 Authorization / Refresh-Token 请求头校验登录
 */
@Configuration
public class WebSocketConfig extends ServerEndpointConfig.Configurator {

    /**
     * 握手校验通过后，令牌中的用户 id 以这个键放在连接的 userProperties 中
     */
    public static final String USER_ID_KEY = "userId";

    /**
     * Static because the WebSocket container, not Spring, creates the configurator instances it
     * uses; they see the context that the Spring-managed listener stored here.
     */
    private static ApplicationContext applicationContext;

    @Bean
    public ApplicationListener<ServletWebServerInitializedEvent> webSocketEndpointRegistrar() {
        return event -> {
            applicationContext = event.getApplicationContext();
            // The ServerContainer is read from a servlet context attribute named after its class;
            // the cast assumes the servlet container has put it there.
            ServerContainer serverContainer = (ServerContainer) event.getApplicationContext()
                    .getServletContext().getAttribute(ServerContainer.class.getName());
            try {
                serverContainer.addEndpoint(WebSocketServer.class);
            } catch (DeploymentException e) {
                // DeploymentException is checked, so it is wrapped in an unchecked
                // IllegalStateException to be thrown from the lambda.
                throw new IllegalStateException("WebSocket 端点注册失败", e);
            }
        };
    }

    @Override
    public void modifyHandshake(ServerEndpointConfig sec, HandshakeRequest request, HandshakeResponse response) {
        // CollUtil.getFirst gives null when the header is absent, so a missing access token
        // reaches checkLogin as null. A missing refresh token becomes an empty string, as in
        // AuthInterceptor.
        String accessToken = CollUtil.getFirst(request.getHeaders().get(AuthInterceptor.AUTHORIZATION_HEADER));
        String refreshToken = StrUtil.nullToEmpty(CollUtil.getFirst(request.getHeaders().get(AuthInterceptor.REFRESH_TOKEN_HEADER)));
        try {
            // The id is stored as a String. The handshake goes on whether or not this line runs;
            // only a UserException is swallowed, and any other exception propagates out of
            // modifyHandshake.
            Long userId = applicationContext.getBean(UserLoginService.class).checkLogin(accessToken, refreshToken).getUserId();
            sec.getUserProperties().put(USER_ID_KEY, userId.toString());
        } catch (UserException e) {
            // 未登录：不放入用户 id，WebSocketServer.onOpen 会关闭这个连接
        }
    }

    @Override
    public <T> T getEndpointInstance(Class<T> endpointClass) {
        // Each connection uses whatever the Spring context returns for the endpoint class, so that
        // bean's injected dependencies are available.
        return applicationContext.getBean(endpointClass);
    }
}
