/*
 * Exposes a Jackson JSON message converter bean, so messages go through Spring AMQP as JSON and
 * listener arguments are rebuilt from that JSON by their declared type.
 */
package com.ixvetro.common.config;

import org.springframework.amqp.support.converter.Jackson2JsonMessageConverter;
import org.springframework.amqp.support.converter.MessageConverter;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class RabbitConfig {

    /**
     * 消息以 JSON 传输，监听方法按参数类型 MessageWrapper<NotificationMessage> 还原
     */
    @Bean
    public MessageConverter messageConverter() {
        return new Jackson2JsonMessageConverter();
    }
}
