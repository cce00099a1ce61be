/*
 * Lombok data holder with a builder for one user's id, name, avatar and tokens.
 */
package com.ixvetro.common.domain;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 当前用户信息，登录、注册时返回，也保存在 JWT 的 subject 中
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class UserDTO {

    private Long userId;

    private String username;

    private String avatar;

    /**
     * When checkLogin returns a non-null value here, AuthInterceptor sends it back as
     * New-Access-Token.
     */
    private String accessToken;

    private String refreshToken;
}
