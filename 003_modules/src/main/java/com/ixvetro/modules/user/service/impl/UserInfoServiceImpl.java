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

@Service
@RequiredArgsConstructor
public class UserInfoServiceImpl extends ServiceImpl<UserMapper,User> implements UserInfoService {
    private final UserMapper userMapper;
    private final ValidateUserUtil validateUserUtil;
    private final FileServiceImpl fileService;
    /**
     * Partial update: BeanUtil copies the DTO into a fresh User, and updateById normally skips
     * null fields, so fields left null in the DTO keep their stored values.
     */
    @Override
    public void updateInfo(UserChangeInfoDTO userChangeInfoDTO) {
        // 获取当前用户ID(通过UserContext获取)
        Long userId = UserContext.getUserId();
        
        // 校验：用户是否存在
        User currentUser = userMapper.selectById(userId);
        // Guards against a context id whose user has been deleted; a null id also leads here,
        // because selectById finds nothing for it.
        if (currentUser == null) {
            throw new UserException("用户不存在");
        }
        
        // 校验用户信息格式
        validateUserUtil.validateFormats(userChangeInfoDTO, userId);
        
        // 更新用户信息
        User user = BeanUtil.copyProperties(userChangeInfoDTO, User.class);
        // The id always comes from the context, so any id field in the DTO can never redirect the
        // update to another user.
        user.setId(userId);
        user.setUpdateTime(LocalDateTime.now());
        updateById(user);
    }

    @Override
    public void updatePassword(String password) {
        // 获取当前用户ID
        Long userId = UserContext.getUserId();
        
        // 根据用户ID获取用户信息
        User user = userMapper.selectById(userId);
        if(user == null) {
            throw new UserException("用户不存在");
        }
        
        // 验证新密码格式
        if (!password.matches("^\\w{6,32}$")) {
            throw new UserException("密码格式不符合要求");
        }

               // 其次判断新密码是否与原密码相同
               if(BCrypt.checkpw(password, user.getPassword())){
                throw new UserException("修改密码不能与原密码相同");
            }
                
            // 验证通过，更新密码
            String encodedPassword = BCrypt.hashpw(password, BCrypt.gensalt());
            user.setPassword(encodedPassword);
            user.setUpdateTime(LocalDateTime.now());
            updateById(user);
    }

    

    @Override
    public String uploadAvatar(MultipartFile file) {
        return fileService.uploadFile(file);
    }
}
