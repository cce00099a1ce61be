package com.ixvetro.modules.message.mq;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 基础消息发送延伸实体
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public final class BaseSendExtendDTO {

    /**
     * 事件名
     */
    private String eventName;

    /**
     * 消息发送 Exchange
     */
    private String exchange;

    /**
     * 消息发送 Routing Key
     */
    private String routingKey;

    /**
     * 消息 Keys
     */
    private String keys;

    /**
     * 延迟时间（可选）
     */
    private Long delay;
}
