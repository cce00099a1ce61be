/*
 * Runs a WebSocket endpoint at /connect/{userId} that relays private messages between online users
 * and broadcasts notifications to all of them. A connection is accepted only when its path id
 * equals the value stored under WebSocketConfig.USER_ID_KEY in the session's user properties.
 * Accepted sessions go into the static CLIENTS map, keyed by user id string, which every handler
 * and every send shares across threads. Incoming JSON is parsed into MessageRequest and dispatched
 * on messageType: 0 goes to private delivery and 1 to broadcast. Each path builds a
 * MessageResponse, writes it through sendMessage and then stores a copy through messageMapper.
 */
package com.ixvetro.modules.message.server;

import cn.hutool.core.bean.BeanUtil;

import com.alibaba.fastjson.JSON;
import com.ixvetro.common.config.WebSocketConfig;
import com.ixvetro.modules.message.dto.MessageRequest;
import com.ixvetro.modules.message.dto.MessageResponse;
import com.ixvetro.modules.message.entity.MessageDO;
import com.ixvetro.modules.message.mapper.MessageMapper;

import jakarta.websocket.CloseReason;
import jakarta.websocket.OnClose;
import jakarta.websocket.OnError;
import jakarta.websocket.OnMessage;
import jakarta.websocket.OnOpen;
import jakarta.websocket.Session;
import jakarta.websocket.server.PathParam;
import jakarta.websocket.server.ServerEndpoint;

import java.io.IOException;
import java.time.LocalDateTime;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

@Slf4j
@ServerEndpoint(value = "/connect/{userId}", configurator = WebSocketConfig.class)
@Component
@RequiredArgsConstructor
public class WebSocketServer {

    // 存储在线用户的会话
    private static final Map<String, Session> CLIENTS = new ConcurrentHashMap<>();
    /**
     * Each private message and each system notification is inserted through this mapper after
     * delivery is attempted, so an online user gets the message even if the insert later fails.
     */
    private final MessageMapper messageMapper;

    /**
     * 建立连接
     */
    @OnOpen
    public void onOpen(@PathParam("userId") String userId, Session session) throws IOException {
        // 未登录或用他人 id 的连接直接关闭
        if (!isLoggedIn(userId, session)) {
            // The rejected session is never put in CLIENTS, so nothing can be routed to it.
            session.close(new CloseReason(CloseReason.CloseCodes.VIOLATED_POLICY, "登录校验失败"));
            return;
        }
        // The put replaces any earlier session of the same user without closing it. From then on,
        // messages go only to the newest connection.
        CLIENTS.put(userId, session);
        // The size counts distinct user ids, not open sessions.
        log.info("用户 [{}] 已连接，当前在线人数：{}", userId, CLIENTS.size());
    }

    /**
     * 关闭连接
     */
    @OnClose
    public void onClose(@PathParam("userId") String userId, Session session) {
        // 只移除这个连接自己；同一用户之后建立的新连接不受影响
        CLIENTS.remove(userId, session);
        // This also runs for sessions closed in onOpen. The two-argument remove does nothing for
        // them because they were never registered.
        log.info("用户 [{}] 已断开，当前在线人数：{}", userId, CLIENTS.size());
    }

    /**
     * 异常处理
     */
    @OnError
    public void onError(@PathParam("userId") String userId, Session session, Throwable e) {
        // Passing e as the last argument makes SLF4J log the full stack trace.
        log.error("用户 [{}] 发生错误: {}", userId, e.getMessage(), e);
        try {
            // Closing the session leads to onClose, which removes it from CLIENTS.
            session.close();
        } catch (IOException ex) {
            log.error("关闭会话失败: {}", ex.getMessage());
        }
    }

    /**
     * 处理消息
     */
    @OnMessage
    public void onMessage(@PathParam("userId") String senderId, String message, Session session) {
        // 关闭前已发出的消息同样丢弃
        if (!isLoggedIn(senderId, session)) {
            // The message is dropped without any error response to the client.
            return;
        }
        try {
            // A malformed JSON body, a failure during dispatch or a failing insert all end in the
            // catch below.
            MessageRequest request = JSON.parseObject(message, MessageRequest.class);
            switch (request.getMessageType()) {
                case 0: // 私聊
                    // The sender id comes from the path, already checked against the handshake
                    // value, not from the request body.
                    sendPrivateMessage(Long.parseLong(senderId), request);
                    break;
                case 1: // 系统通知
                    sendSystemNotification(request);
                    break;
                default:
                    log.warn("未知消息类型: {}", request.getMessageType());
            }
        } catch (Exception e) {
            // Only the exception message is logged, without its stack trace.
            log.error("消息处理失败: {}", e.getMessage());
            sendErrorResponse(session, "消息处理失败，请稍后重试");
        }
    }

    /**
     * 路径中的 userId 必须是握手时令牌中的用户
     */
    private boolean isLoggedIn(String userId, Session session) {
        // If the property is missing, get returns null and equals gives false. The stored value
        // must be a String: "42".equals(42L) is false.
        return userId.equals(session.getUserProperties().get(WebSocketConfig.USER_ID_KEY));
    }

    /**
     * 发送私聊消息
     */
    public void sendPrivateMessage(Long senderId, MessageRequest request) {
        Long receiverId = request.getReceiverId();
        // CLIENTS is keyed by string, so a receiver id of 42L is looked up as "42".
        Session receiverSession = CLIENTS.get(receiverId.toString());

        // 构造响应消息
        MessageResponse response = MessageResponse.builder()
                .messageType(0)
                .content(request.getContent())
                .senderId(senderId)
                .senderName(request.getSenderName())
                .senderAvatar(request.getSenderAvatar())
                .receiverId(receiverId)
                .createTime(LocalDateTime.now())
                .build();

        // 如果接收方在线，发送消息
        if (receiverSession != null && receiverSession.isOpen()) {
            sendMessage(receiverSession, JSON.toJSONString(response));
        } else {
            log.info("接收方 [{}] 不在线，消息无法即时送达", receiverId);
        }

        // The message is stored whether or not the receiver is online, so offline messages are
        // persisted. Fields are copied by matching property names.
        MessageDO messageDO = BeanUtil.copyProperties(response, MessageDO.class);
        messageMapper.insert(messageDO);
        // The echo to the sender comes after the insert. If the insert throws, the receiver
        // already has the message and the sender gets the error response instead. A sender missing
        // from CLIENTS gives null, which sendMessage skips.
        sendMessage(CLIENTS.get(senderId.toString()), JSON.toJSONString(response));
    }

    /**
     * 发送系统通知
     */
    public void sendSystemNotification(MessageRequest request) {
        // 构造系统通知消息
        MessageResponse response = MessageResponse.builder()
                .messageType(1)
                .content(request.getContent())
                .createTime(LocalDateTime.now())
                .build();

        // 遍历所有在线用户，发送系统通知
        for (Session session : CLIENTS.values()) {
            // The sender gets the broadcast too. Iteration over a ConcurrentHashMap is weakly
            // consistent, so sessions added or removed during the loop may or may not be reached.
            sendMessage(session, JSON.toJSONString(response));
        }

        // One row is stored per notification, with no sender or receiver set.
        MessageDO messageDO = BeanUtil.copyProperties(response, MessageDO.class);
        messageMapper.insert(messageDO);
    }

    /**
     * 封装发送消息方法
     */
    private void sendMessage(Session session, String message) {
        try {
            // Null sessions and closed sessions are skipped silently.
            if (session != null && session.isOpen()) {
                // 同一会话可能同时被多个线程（其他连接、MQ 监听）写入，逐个发送
                synchronized (session) {
                    // The lock is held for the whole blocking write, so a slow client delays only
                    // other writers to the same session.
                    session.getBasicRemote().sendText(message);
                }
            }
        } catch (IOException e) {
            // A failed send is logged only; the message is neither retried nor queued.
            log.error("发送消息失败: {}", e.getMessage());
        }
    }

    /**
     * 发送错误响应
     */
    private void sendErrorResponse(Session session, String errorMessage) {
        // Type -1 marks errors, kept apart from private (0) and system (1) messages.
        MessageResponse errorResponse = MessageResponse.builder()
                .messageType(-1)
                .content(errorMessage)
                .createTime(LocalDateTime.now())
                .build();
        sendMessage(session, JSON.toJSONString(errorResponse));
    }
}
