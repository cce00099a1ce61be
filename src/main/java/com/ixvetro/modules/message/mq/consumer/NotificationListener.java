/*
 * Consumes notification messages from a queue bound to a direct exchange and pushes each one to
 * WebSocket clients. The wrapped payload is copied into a MessageRequest and routed by its message
 * type to either the private send path or a broadcast to everyone.
 */
package com.ixvetro.modules.message.mq.consumer;

import cn.hutool.core.bean.BeanUtil;

import com.ixvetro.modules.message.dto.MessageRequest;
import com.ixvetro.modules.message.mq.MessageWrapper;
import com.ixvetro.modules.message.mq.domain.NotificationMessage;
import com.ixvetro.modules.message.server.WebSocketServer;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.amqp.rabbit.annotation.Exchange;
import org.springframework.amqp.rabbit.annotation.Queue;
import org.springframework.amqp.rabbit.annotation.QueueBinding;
import org.springframework.amqp.rabbit.annotation.RabbitListener;
import org.springframework.stereotype.Component;

/**
 * 通知监听器
 */
@Slf4j
@Component
@RequiredArgsConstructor
public class NotificationListener {

    // 配置交换机及队列
    public static final String EXCHANGE_NAME = "notify.exchange";
    /**
     * These constants are used in the listener annotation, so they must stay compile-time
     * constants, and producers must publish with this exchange and routing key to reach the queue.
     */
    public static final String QUEUE_NAME = "notify.queue";
    public static final String ROUTING_KEY = "notify.routing.key";

    private final WebSocketServer webSocketServer;

    /**
     * 处理监听到的消息
     *
     * @param wrapper 消息包装
     */
    @RabbitListener(bindings = @QueueBinding(
            value = @Queue(name = QUEUE_NAME),
            exchange = @Exchange(name = EXCHANGE_NAME, type = "direct"),
            key = ROUTING_KEY))
    public void handleNotification(MessageWrapper<NotificationMessage> wrapper) {
        try {
            // 处理消息逻辑
            NotificationMessage message = wrapper.getMessage();
            // Copies properties with matching names from the message into the request.
            MessageRequest request = BeanUtil.copyProperties(message, MessageRequest.class);

            // 处理不同类型的消息
            Integer messageType = message.getMessageType();
            // The null check must come first, because comparing a null Integer with 0 unboxes it
            // and throws. A null or non-zero type falls through to the broadcast branch.
            if (messageType != null && messageType == 0) {                          // 私聊消息
                webSocketServer.sendPrivateMessage(message.getSenderId(), request);
            } else {                                                                // 否则为系统通知, 全员发送
                webSocketServer.sendSystemNotification(request);
            }
        } catch (Exception e) {
            // 记录异常并处理
            log.error("处理消息时发生异常: {}", e.getMessage(), e);
            // Rethrown so the listener container sees the failure instead of the message counting
            // as handled.
            throw e;
        }
    }
}
