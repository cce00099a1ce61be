/*
 * Registration request body. The Schema text documents the password format and the one-of-three
 * contact rule, but these annotations do not enforce them.
 */
package com.ixvetro.modules.user.dto;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;

@Data
@Schema(description = "用户注册DTO")
public class UserRegisterDTO {

    @Schema(description = "用户名", required = true)
    private String username;

    @Schema(description = "密码，6-32位字母、数字、下划线", required = true)
    private String password;

    @Schema(description = "手机号（手机号、邮箱、学号三选一）")
    private String phone;

    @Schema(description = "邮箱（手机号、邮箱、学号三选一）")
    private String email;

    @Schema(description = "学号（手机号、邮箱、学号三选一）")
    private String studentId;
}
