package com.ixvetro.modules.user.controller;

import com.ixvetro.common.domain.Result;
import com.ixvetro.modules.user.dto.UserChangeInfoDTO;
import com.ixvetro.modules.user.service.UserInfoService;

import lombok.RequiredArgsConstructor;

import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/**
 * 用户信息相关的控制器
 */
@RestController
@RequiredArgsConstructor
@RequestMapping("/user/info")
public class UserInfoController {

    /**
     * 用户信息相关的服务
     */
    private final UserInfoService userInfoService;

    /**
     * 更新用户信息
     * @param userChangeInfoDTO 用户信息DTO类
     * @return Result<void> 成功
     */
    @PostMapping("/update")
    public Result<Void> updateInfo(@RequestBody UserChangeInfoDTO userChangeInfoDTO) {
        // The user id comes from the current login context inside the service, not from the
        // request body.
        userInfoService.updateInfo(userChangeInfoDTO);
        return Result.success();
    }

    /**
     * 修改密码
     * @param password 新密码
     * @return Result<void> 成功
     */
    @PostMapping("/password")
    public Result<Void> updatePassword(@RequestParam String password) {
        // The password arrives as a request parameter; format and reuse checks happen in the
        // service.
        userInfoService.updatePassword(password);
        return Result.success();
    }

    /**
     * 上传头像
     * @param file 头像图片文件
     * @return Result<String> 头像URL
     */
    @PostMapping("/avatar")
    public Result<String> uploadAvatar(@RequestParam("file") MultipartFile file) {
        // Returns the URL produced by the file service; the user record is not updated here.
        return Result.success(userInfoService.uploadAvatar(file));
    }
}
