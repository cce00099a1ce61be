/*
 * One row of the message table, named explicitly by @TableName, with its type, text, sender and
 * receiver ids, and the sender's name and avatar stored on the row itself.
 */
package com.ixvetro.modules.message.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.time.LocalDateTime;

import lombok.Data;

/**
 * 消息表
 */
@Data
@TableName("message")
public class MessageDO {

    @TableId(type = IdType.AUTO)
    private Long id;

    // 消息类型，0-私信，1-系统通知
    private Integer messageType;

    private String content;

    private Long senderId;

    private Long receiverId;

    private String senderName;

    private String senderAvatar;

    private LocalDateTime createTime;
}
