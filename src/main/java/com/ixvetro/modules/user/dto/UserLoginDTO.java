/*
 * JSON body bound by the login endpoint, with getters and setters generated by Lombok.
 */
package com.ixvetro.modules.user.dto;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;

@Data
@Schema(description = "用户登录DTO")
public class UserLoginDTO {
    @Schema(description = "用户登录用标志，支持用户名，手机号，邮箱")
    private String userFlag; // 用户标志（用户名或手机号或邮箱）

    /**
     * The length limits only document the field; nothing here validates them.
     */
    @Schema(description = "用户登陆用密码", required = true, minLength = 6, maxLength = 16)
    private String password;
}
