package com.ixvetro.modules.message.mq;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 消息体包装
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class MessageWrapper<T> {

    /**
     * 消息 Keys
     */
    private String keys;

    /**
     * 消息内容
     */
    private T message;
}
