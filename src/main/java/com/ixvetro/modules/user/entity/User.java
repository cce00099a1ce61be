/*
 * One user account row: login name, hashed password, phone, email, student number, avatar location
 * and timestamps.
 */
package com.ixvetro.modules.user.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;

import java.time.LocalDateTime;

import lombok.Data;

/**
 * 用户表
 */
@Data
public class User {

    @TableId(type = IdType.AUTO)
    private Long id;

    private String username;

    // BCrypt 加密后的密码
    private String password;

    private String phone;

    private String email;

    private String studentId;

    private String avatar;

    private LocalDateTime createTime;

    private LocalDateTime updateTime;
}
