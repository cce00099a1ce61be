package com.ixvetro.modules.user.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.ixvetro.common.domain.UserDTO;
import com.ixvetro.modules.user.dto.UserLoginDTO;
import com.ixvetro.modules.user.dto.UserRegisterDTO;
import com.ixvetro.modules.user.entity.User;

import jakarta.servlet.http.HttpServletRequest;

/**
 * 用户登录接口类
 */
public interface UserLoginService extends IService<User> {

    /**
     * 登录
     * @param userLoginDTO 用户登录DTO
     * @return UserDTO 登录后返回用户信息
     */
    UserDTO login(UserLoginDTO userLoginDTO);

    /**
     * 检查登录
     * @param accessToken access token
     * @param refreshToken refresh token
     * @return UserDTO 用户信息
     */
    UserDTO checkLogin(String accessToken,String refreshToken);

    /**
     * 退出登录
     */
    void logout(HttpServletRequest request);

    /**
     * 注册
     * @param userRegisterDTO 用户注册DTO
     * @return UserDTO 注册后返回用户信息
     */
    UserDTO register(UserRegisterDTO userRegisterDTO);
}
