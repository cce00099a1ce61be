/*
 * Profile fields a user may change. The password and the avatar are changed through separate
 * UserInfoService methods.
 */
package com.ixvetro.modules.user.dto;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;

@Data
@Schema(description = "用户修改信息DTO，非null的字段才会修改")
public class UserChangeInfoDTO {

    @Schema(description = "用户名")
    private String username;

    @Schema(description = "手机号")
    private String phone;

    @Schema(description = "邮箱")
    private String email;

    @Schema(description = "学号")
    private String studentId;
}
