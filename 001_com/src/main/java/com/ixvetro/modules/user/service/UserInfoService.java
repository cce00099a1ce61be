package com.ixvetro.modules.user.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.ixvetro.modules.user.dto.UserChangeInfoDTO;
import com.ixvetro.modules.user.entity.User;

import org.springframework.web.multipart.MultipartFile;

/**
 * 用户信息接口类
 */
public interface UserInfoService extends IService<User> {

    /**
     * 更新用户信息
     * @param userChangeInfoDTO 用户修改信息DTO
     */
    void updateInfo(UserChangeInfoDTO userChangeInfoDTO);

    /**
     * 修改密码
     * @param password 新密码
     */
    void updatePassword(String password);

    /**
     * 上传头像
     * @param file 头像文件
     * @return String 头像url
     */
    String uploadAvatar(MultipartFile file);
}
