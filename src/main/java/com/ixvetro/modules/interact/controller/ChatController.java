/*
 * Exposes one POST endpoint that passes a private message to WebSocketServer on behalf of the
 * logged-in user and reports the outcome as a plain string, not as a Result object.
 */
package com.ixvetro.modules.interact.controller;

import com.ixvetro.common.utils.UserContext;
import com.ixvetro.modules.message.dto.MessageRequest;
import com.ixvetro.modules.message.server.WebSocketServer;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import lombok.NoArgsConstructor;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 聊天模块控制器，处理用户之间的私信消息发送等好友聊天功能。
 */
@RestController
@NoArgsConstructor
@Tag(name = "聊天模块", description = "好友聊天模块相关接口")
public class ChatController {

    /**
     * Injected by Spring; the class only has a no-arg constructor.
     */
    @Autowired
    private  WebSocketServer webSocketServer;

    /**
     * 向指定用户发送私信消息，发送者为当前登录用户。
     *
     * @param senderId    发送者用户ID（以当前登录用户为准）
     * @param request     消息请求，包含接收者ID和消息内容等
     * @return 发送结果提示信息
     */
    @PostMapping("/sendPrivateMessage")
    @Operation(summary = "发送私信", description = "发送私信给指定用户", tags = "聊天模块")
    public String sendPrivateMessage(@RequestParam Long senderId, @RequestBody MessageRequest request) {
        // Any exception from sending is caught and turned into a failure string, so the HTTP call
        // completes normally either way and a client must read the text to tell success from
        // failure.
        try {
            // 发送消息
            webSocketServer.sendPrivateMessage(UserContext.getUserId(), request);
            return "私信发送成功";
        } catch (Exception e) {
            return "私信发送失败: " + e.getMessage();
        }
    }

}
