package com.ixvetro.modules.user.dto;

import lombok.Data;

/**
 * 用户登录DTO类
 */
@Data
public class UserLoginDTO {

    // 可以是用户名、邮箱或手机号
    private String userFlag;
    /**
     * Plain text password, compared against the stored BCrypt hash during login.
     */
    private String password;
}
