package com.ixvetro.common.config;

import com.ixvetro.modules.message.server.WebSocketServer;

import jakarta.websocket.DeploymentException;
import jakarta.websocket.server.ServerContainer;
import jakarta.websocket.server.ServerEndpointConfig;

import org.springframework.boot.web.servlet.context.ServletWebServerInitializedEvent;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationListener;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * 内嵌的 Servlet 容器启动后注册 WebSocketServer；作为 @ServerEndpoint 的 configurator，
 * 让每个连接都交给 Spring 中的 WebSocketServer bean（带有它的 MessageMapper）
 */
@Configuration
public class WebSocketConfig extends ServerEndpointConfig.Configurator {

    private static ApplicationContext applicationContext;

    @Bean
    public ApplicationListener<ServletWebServerInitializedEvent> webSocketEndpointRegistrar() {
        return event -> {
            applicationContext = event.getApplicationContext();
            ServerContainer serverContainer = (ServerContainer) event.getApplicationContext()
                    .getServletContext().getAttribute(ServerContainer.class.getName());
            try {
                serverContainer.addEndpoint(WebSocketServer.class);
            } catch (DeploymentException e) {
                throw new IllegalStateException("WebSocket 端点注册失败", e);
            }
        };
    }

    @Override
    public <T> T getEndpointInstance(Class<T> endpointClass) {
        return applicationContext.getBean(endpointClass);
    }
}
