/*
 * Handles account entry and exit: login, registration and logout under /user, plus a test
 * endpoint. Each handler forwards its request body or servlet request to UserLoginService and
 * wraps the service result in a Result. The 500 responses declared in the annotations only
 * document failures; this class does not produce them itself.
 */
package com.ixvetro.modules.user.controller;

import com.ixvetro.common.domain.Result;
import com.ixvetro.common.domain.UserDTO;
import com.ixvetro.modules.user.dto.UserLoginDTO;
import com.ixvetro.modules.user.dto.UserRegisterDTO;
import com.ixvetro.modules.user.service.UserLoginService;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletRequest;

import lombok.RequiredArgsConstructor;

import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/user")
@RequiredArgsConstructor
@Tag(name = "用户管理", description = "用户登陆注册相关接口")
public class UserLoginController {

    /**
     * Injected through the Lombok-generated constructor and shared by all handlers.
     */
    private final UserLoginService userLoginService;

    @PostMapping("/login")
    @Operation(summary = "用户登录", description = "支持用户名/手机号/邮箱登录", tags = "用户管理")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "登录成功", 
                       content = @Content(schema = @Schema(implementation = UserDTO.class))),
            @ApiResponse(responseCode = "500", description = "登录失败，用户名或密码错误")
    })

    public Result<UserDTO> login(@RequestBody UserLoginDTO userLoginDTO) {
        // The service resolves the single userFlag field as a username, phone number or email, as
        // the operation description states, and returns a UserDTO.
        return Result.success(userLoginService.login(userLoginDTO));
    }

    @PostMapping("/register")
    @Operation(summary = "用户注册", description = "支持用户名/手机号/邮箱注册", tags = "用户管理")
    @ApiResponses(value = {
        @ApiResponse(responseCode = "200", description = "注册成功"),
        @ApiResponse(responseCode = "500", description = "注册失败，请稍后重试")
    })
    public Result<UserDTO> register(@RequestBody UserRegisterDTO userRegisterDTO) {
        // Registration also returns a UserDTO, matching the response type of login.
        return Result.success(userLoginService.register(userRegisterDTO));
    }

    @PostMapping("/logout")
    @Operation(summary = "用户登出", tags = "用户管理")
    public Result<Void> logout(HttpServletRequest request) {
        // The whole servlet request is passed along so the service can read whatever headers or
        // session data logout needs.
        userLoginService.logout(request);
        return Result.success();
    }

    @Hidden
    @PostMapping("/hello")
    @Operation(summary = "测试接口")
    public Result<String> hello() {
        return Result.success("hello");
    }
}
