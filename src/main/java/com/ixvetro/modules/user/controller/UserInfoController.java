/*
 * Exposes three POST endpoints under /user/info that let a user change profile data, change their
 * password and upload an avatar. Each handler hands its input straight to UserInfoService and
 * wraps the outcome in a Result. None of the handlers takes a user identifier parameter, so which
 * account is changed is settled inside the service.
 */
package com.ixvetro.modules.user.controller;

import com.ixvetro.common.domain.Result;
import com.ixvetro.modules.user.dto.UserChangeInfoDTO;
import com.ixvetro.modules.user.service.UserInfoService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;

import lombok.RequiredArgsConstructor;

import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RestController
@RequestMapping("/user/info")
@RequiredArgsConstructor
@Tag(name = "用户信息管理", description = "用户修改个人信息相关接口")
public class UserInfoController {

    /**
     * Filled through the constructor that Lombok generates for final fields, so the service must
     * be available as a bean.
     */
    private final UserInfoService userInfoService;

    @PostMapping("/update")
    @Operation(summary = "修改用户信息", tags = "用户信息管理")
    @ApiResponses(value = {
        @ApiResponse(responseCode = "200", description = "修改成功"),
        @ApiResponse(responseCode = "500", description = "修改失败，请稍后重试")
    })
    public Result<Void> updateInfo(@RequestBody UserChangeInfoDTO userChangeInfoDTO) {
        // Any exception from the service propagates out, so the success Result below is only
        // returned once the update completes.
        userInfoService.updateInfo(userChangeInfoDTO);
        return Result.success();
    }
    @PostMapping("/password")
    @Operation(summary="用户修改密码" , tags= "用户信息管理")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "修改成功"),
            @ApiResponse(responseCode = "500", description = "修改失败，请稍后重试")
    })
    public Result<Void> updatePassword(@RequestParam String password) {
        // The password comes from a query or form parameter rather than a JSON body. Spring treats
        // @RequestParam as required by default, so a missing value is rejected before this line
        // runs.
        userInfoService.updatePassword(password);
        return Result.success();
    }
    @PostMapping("/avatar")
    @Operation(summary="用户上传头像" , tags= "用户信息管理")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "上传成功"),
            @ApiResponse(responseCode = "500", description = "上传失败，请稍后重试")
    })
    public Result<String> uploadAvatar(@RequestParam("file")MultipartFile file ) {
        // Reads the multipart part named "file" and returns the service's string result as the
        // payload.
        return Result.success(userInfoService.uploadAvatar(file));
    }
}
