package com.ixvetro.modules.user.controller;

import com.ixvetro.common.domain.Result;
import com.ixvetro.common.domain.UserDTO;
import com.ixvetro.modules.user.dto.UserLoginDTO;
import com.ixvetro.modules.user.dto.UserRegisterDTO;
import com.ixvetro.modules.user.service.UserLoginService;

import jakarta.servlet.http.HttpServletRequest;

import lombok.RequiredArgsConstructor;

import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 用户登录和注册
 */
@RestController
@RequiredArgsConstructor
@RequestMapping("/user")
public class UserLoginController {

    /**
     * 用户登录和注册服务
     */
    private final UserLoginService userLoginService;


    /**
     * 登录
     * @param userLoginDTO 用户登录DTO
     * @return Result<UserDTO> 登录后返回个人信息
     */
    @PostMapping("/login")
    public Result<UserDTO> login(@RequestBody UserLoginDTO userLoginDTO){

        // Login failures surface as UserException thrown by the service, so this only wraps a
        // successful result.
        return Result.success(userLoginService.login(userLoginDTO));
    }

    /**
     * 注册
     * @param userRegisterDTO 用户注册DTO
     * @return Result<UserDTO> 注册后返回个人信息
     */
    @PostMapping("/register")
    public Result<UserDTO> register(@RequestBody UserRegisterDTO userRegisterDTO) {

        // Registration returns the same token-bearing user info as login, so a new user is logged
        // in at once.
        return Result.success(userLoginService.register(userRegisterDTO));
    }

    /**
     * 退出登录
     * @param request http请求
     * @return Result<void> 成功
     */
    @PostMapping("/logout")
    public Result<Void> logout(HttpServletRequest request){
        // The raw request is passed so the service can read the Authorization header to blacklist
        // the access token.
        userLoginService.logout(request);
        return Result.success();
    }

    /**
     * 测试接口
     * @return Result<String> hello
     */
    @PostMapping("/hello")
    public Result<String> hello(){
        // Returns a fixed string and touches no service.
        return Result.success("hello");
    }
}
