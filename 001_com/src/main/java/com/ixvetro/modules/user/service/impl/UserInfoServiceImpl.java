package com.ixvetro.modules.user.service.impl;

import cn.hutool.core.bean.BeanUtil;
import cn.hutool.crypto.digest.BCrypt;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.ixvetro.common.exception.UserException;
import com.ixvetro.common.utils.UserContext;
import com.ixvetro.modules.file.service.impl.FileServiceImpl;
import com.ixvetro.modules.user.dto.UserChangeInfoDTO;
import com.ixvetro.modules.user.entity.User;
import com.ixvetro.modules.user.mapper.UserMapper;
import com.ixvetro.modules.user.service.UserInfoService;
import com.ixvetro.modules.user.utils.ValidateUserUtil;

import java.time.LocalDateTime;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

/**
 * 用户信息服务实现类
 */
@Service
@RequiredArgsConstructor
public class UserInfoServiceImpl extends ServiceImpl<UserMapper, User> implements UserInfoService {

    /**
     * 用户mapper
     */
    private final UserMapper userMapper;

    /**
     * 用户校验工具类
     */
    private final ValidateUserUtil validateUserUtil;

    /**
     * 文件相关的服务
     */
    private final FileServiceImpl fileService;

    /**
     * 修改用户信息
     *
     * @param userChangeInfoDTO 用户信息DTO类
     */
    @Override
    public void updateInfo(UserChangeInfoDTO userChangeInfoDTO) {

        // The user id comes from the login context, so a user can only edit their own record.
        Long userId = UserContext.getUserId();
        User currentUser = userMapper.selectById(userId);
        if (currentUser == null) {
            throw new UserException("用户不存在");
        }

        // 格式校验
        validateUserUtil.validateFormats(userChangeInfoDTO, userId);

        // 拷贝
        User user = BeanUtil.copyProperties(userChangeInfoDTO, User.class);
        // The id is forced after copying so a value in the DTO cannot redirect the update to
        // another user.
        user.setId(userId);
        // Fields left null after copying are skipped by updateById, so only supplied fields
        // change.
        user.setUpdateTime(LocalDateTime.now());

        // 更新
        updateById(user);

    }

    /**
     * 修改用户密码
     *
     * @param password 新密码
     */
    @Override
    public void updatePassword(String password) {

        Long userId = UserContext.getUserId();
        User user = userMapper.selectById(userId);
        if (user == null) {
            throw new UserException("用户不存在");
        }
        // Six to thirty-two word characters (letters, digits, underscore); a null password would
        // throw here before this check.
        if (!password.matches("^\\w{6,32}$")) {
            throw new UserException("密码格式不符合要求");
        }

        // Compared against the stored hash because the plain old password is never kept.
        if (BCrypt.checkpw(password, user.getPassword())) {
            throw new UserException("修改密码不能与原密码相同");
        }

        // A fresh salt is generated per hash, so the same password hashes differently each time.
        String encodedPassword = BCrypt.hashpw(password, BCrypt.gensalt());
        user.setPassword(encodedPassword);
        user.setUpdateTime(LocalDateTime.now());
        updateById(user);
    }

    /**
     * 修改用户头像
     *
     * @param file 头像图片文件
     * @return 头像url
     */
    @Override
    public String uploadAvatar(MultipartFile file) {
        // 文件服务上传文件
        return fileService.uploadFile(file);
    }
}
