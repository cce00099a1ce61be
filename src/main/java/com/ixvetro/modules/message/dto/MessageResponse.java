/*
 * Carries a message back to clients, adding the sender ID and creation time that the request
 * object lacks; Lombok supplies accessors, equality, a builder and both constructors.
 */
package com.ixvetro.modules.message.dto;

import io.swagger.v3.oas.annotations.media.Schema;

import java.time.LocalDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Schema(description = "消息返回对象")
public class MessageResponse {
    /**
     * Uses the same documented codes as the request: 0 for a private message, 1 for a system
     * notice.
     */
    @Schema(description = "消息类型，0-私信，1-系统通知", example = "0",
            implementation = Integer.class,
            allowableValues = {"0", "1"})
    private Integer messageType;

    @Schema(description = "消息内容", required = true,
            minLength = 1, maxLength = 500)
    private String content;

    @Schema(description = "发送者ID")
    private Long senderId;

    @Schema(description = "接收者ID")
    private Long receiverId;

    @Schema(description = "发送者用户名", required = true)
    private String senderName;

    @Schema(description = "发送者头像", required = true)
    private String senderAvatar;

    /**
     * LocalDateTime holds no zone or offset, so the serialized time carries no time-zone
     * information.
     */
    @Schema(description = "消息创建时间")
    private LocalDateTime createTime;
}
