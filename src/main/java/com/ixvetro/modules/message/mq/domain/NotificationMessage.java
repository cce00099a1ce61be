/*
 * Payload carried inside the queue wrapper, holding the sender, receiver, content, sender display
 * data and a type that selects private or broadcast delivery.
 */
package com.ixvetro.modules.message.mq.domain;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class NotificationMessage {

    //消息发送人id
    private Long senderId;
    //消息接收人id
    private Long receiverId;
    //消息内容
    private String content;
    // 发信者名字
    private String senderName;
    // 发信者头像
    private String senderAvatar;
    // 推送消息类型 (0:私信, 其他:系统通知)
    private Integer messageType;

}
