/*
 * Publishes an event to RabbitMQ through a template. A subclass maps the event to an exchange,
 * routing key, keys and event name in buildBaseSendParam, and sendMessage then wraps, publishes
 * and logs it.
 */
package com.ixvetro.modules.message.mq;

import com.alibaba.fastjson.JSON;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.stereotype.Component;

/**
 * 消息通知抽象消息生产者发送模板
 */
@Component
@Slf4j
@RequiredArgsConstructor
public abstract class AbstractSendProduceTemplate<T> {

    /**
     * Set by the Lombok constructor, so each subclass constructor must pass a RabbitTemplate to
     * super.
     */
    private final RabbitTemplate rabbitTemplate;

    private static final String KEYS = "keys";

    /**
     * 构建消息发送参数
     *
     * @param messageSendEvent 消息发送事件
     * @return 消息发送基本参数
     */
    protected abstract BaseSendExtendDTO buildBaseSendParam(T messageSendEvent);


    /**
     * 抽象消息发送
     *
     * @param messageSendEvent 消息发送事件
     */
    public void sendMessage(T messageSendEvent) {
        // Built before the try so the catch block can still read the event name.
        BaseSendExtendDTO baseSendDTO = buildBaseSendParam(messageSendEvent);
        try {
            // The keys go both inside the wrapper body and into a header, so they can be read from
            // message properties without converting the body.
            rabbitTemplate.convertAndSend(
                    baseSendDTO.getExchange(),
                    baseSendDTO.getRoutingKey(),
                    new MessageWrapper<>(baseSendDTO.getKeys(), messageSendEvent),
                    message -> {
                        // 设置消息的 KEYS
                        message.getMessageProperties().setHeader(KEYS, baseSendDTO.getKeys());
                        return message;
                    }
            );
            log.info("[{}] 消息发送成功，Exchange：{}，Routing Key：{}",
                    baseSendDTO.getEventName(),
                    baseSendDTO.getExchange(),
                    baseSendDTO.getRoutingKey());
        } catch (Throwable ex) {
            log.error("[{}] 消息发送失败，消息体：{}", baseSendDTO.getEventName(), JSON.toJSONString(messageSendEvent), ex);
            // Rethrown after logging so the caller still sees the failure.
            throw ex;
        }
    }
}
