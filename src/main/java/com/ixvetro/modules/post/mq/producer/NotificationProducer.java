/*
 * Turns a NotificationMessage into send parameters for the RabbitMQ producer base class, so that
 * the base class's sendMessage publishes it to the exchange and routing key declared by the
 * notification listener. The constructor only passes the injected RabbitTemplate up to the base
 * class, and buildBaseSendParam is the one hook supplied here.
 */
package com.ixvetro.modules.post.mq.producer;

import com.ixvetro.modules.message.mq.AbstractSendProduceTemplate;
import com.ixvetro.modules.message.mq.BaseSendExtendDTO;
import com.ixvetro.modules.message.mq.consumer.NotificationListener;
import com.ixvetro.modules.message.mq.domain.NotificationMessage;

import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 通知消息
 */

@Component
public class NotificationProducer extends AbstractSendProduceTemplate<NotificationMessage> {

    public NotificationProducer(@Autowired RabbitTemplate rabbitTemplate) {
        super(rabbitTemplate);
    }

    @Override
    protected BaseSendExtendDTO buildBaseSendParam(NotificationMessage messageSendEvent) {
        // The message key is the sender id as text, so a message with a null senderId fails here
        // with a NullPointerException; no delay is set.
        return BaseSendExtendDTO.builder()
                .eventName("NotificationMessageEvent")
                .exchange(NotificationListener.EXCHANGE_NAME)
                .routingKey(NotificationListener.ROUTING_KEY)
                .keys(messageSendEvent.getSenderId().toString())
                .delay(null)
                .build();
    }

}
