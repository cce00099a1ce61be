package com.ixvetro.modules.user.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.ixvetro.modules.file.dto.UploadFileDTO;
import com.ixvetro.modules.user.dto.UserChangeInfoDTO;
import com.ixvetro.modules.user.entity.User;

import org.springframework.web.multipart.MultipartFile;

/**
 * Operations on the current user's own profile, password and avatar; implementations take the user
 * from the request context, not from a parameter.
 */
public interface UserInfoService extends IService<User>{
 
    /**
     * 修改用户信息
     * @param userChangeInfoDTO 新的用户信息
     */
    void updateInfo(UserChangeInfoDTO userChangeInfoDTO);

    /**
     * 修改密码
     * @param password 新密码
     */
    void updatePassword(String password);

    /**
     * 用户上传头像
     * @param file 头像
     * @return 上传结果
     */
    String uploadAvatar(MultipartFile file);

    /**
     * 修改用户头像
     * @param uploadFileDTO 上传文件dto
     */
    void updateAvatar(UploadFileDTO uploadFileDTO);
}
