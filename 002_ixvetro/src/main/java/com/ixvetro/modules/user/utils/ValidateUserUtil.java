package com.ixvetro.modules.user.utils;

import cn.hutool.core.util.StrUtil;

import com.baomidou.mybatisplus.core.toolkit.Wrappers;
import com.ixvetro.common.exception.UserException;
import com.ixvetro.modules.user.dto.UserChangeInfoDTO;
import com.ixvetro.modules.user.dto.UserRegisterDTO;
import com.ixvetro.modules.user.entity.User;
import com.ixvetro.modules.user.mapper.UserMapper;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class ValidateUserUtil {
    /**
     * Mainland mobile numbers: 11 digits starting with 1 and an allowed second-third digit pair.
     */
    public static final String PHONE_REGEX = "^1([38][0-9]|4[579]|5[0-3,5-9]|6[6]|7[0135678]|9[89])\\d{8}$";
    public static final String EMAIL_REGEX = "^[a-zA-Z0-9_-]+@[a-zA-Z0-9_-]+(\\.[a-zA-Z0-9_-]+)+$";
    /**
     * Either 12-13 digits, or two uppercase letters followed by 8-10 digits.
     */
    public static final String STUDENTID_REGEX = "^(?:\\d{12,13}|[A-Z]{2}\\d{8,10})$";
    /**
     * 6 to 32 word characters: letters, digits or underscore.
     */
    public static final String PASSWORD_REGEX = "^\\w{6,32}$";
    private final UserMapper userMapper;

    public void validateRegisterUser(UserRegisterDTO userRegisterDTO) {
        // 1. 定义注册字段的值
        String username = userRegisterDTO.getUsername();
        String password = userRegisterDTO.getPassword();
        String phone = userRegisterDTO.getPhone();
        String email = userRegisterDTO.getEmail();

        // 2. 验证密码
        if (StrUtil.isBlank(password)) {
            throw new UserException("密码不能为空");
        }

        // 3. 验证注册方式的唯一性（只能选择一种）
        int cnt = 0;
        // Exactly one identifier must be present; blank strings count as absent.
        if (StrUtil.isNotBlank(phone)) cnt++;
        if (StrUtil.isNotBlank(email)) cnt++;
        if (StrUtil.isNotBlank(username)) cnt++;
        if (cnt == 0) {
            throw new UserException("必须填写手机号、邮箱或用户名其中一种注册方式");
        } else if (cnt > 1) {
            throw new UserException("只能选择一种注册方式（手机/邮箱/用户名）");
        }

        // 4. 验证用户名、手机号、邮箱格式
        validateFormats(userRegisterDTO);
    }

    public void validateFormats(UserRegisterDTO userRegisterDTO) {
        // 1. 定义注册字段的值
        String username = userRegisterDTO.getUsername();
        String password = userRegisterDTO.getPassword();
        String phone = userRegisterDTO.getPhone();
        String email = userRegisterDTO.getEmail();

        // 2. 验证用户名唯一性
        if (userMapper.exists(Wrappers.<User>lambdaQuery().eq(User::getUsername, username))) {
            throw new UserException("用户名已存在");
        }

        // 3. 验证密码格式
        if (!password.matches(PASSWORD_REGEX)) {
            throw new UserException("密码格式错误");
        }

        // 4. 验证手机号和邮箱唯一性以及格式
        validateUserFlag(phone, email, null);
    }

    /**
     * For profile changes the current user's own row is excluded, so keeping an unchanged
     * username, phone or email is not reported as taken. A null currentUserId drops that
     * exclusion.
     */
    public void validateFormats(UserChangeInfoDTO userChangeInfoDTO, Long currentUserId) {
        // 1. 定义注册字段的值
        String username = userChangeInfoDTO.getUsername();
        String phone = userChangeInfoDTO.getPhone();
        String email = userChangeInfoDTO.getEmail();

        // 2. 验证用户名唯一性
        if (userMapper.exists(Wrappers.<User>lambdaQuery()
                .eq(User::getUsername, userChangeInfoDTO.getUsername())
                .ne(currentUserId != null, User::getId, currentUserId))) {
            throw new UserException("用户名已被使用");
        }

        // 3. 验证手机号和邮箱唯一性以及格式
        validateUserFlag(phone, email, currentUserId);
    }

    /**
     * Blank phone or email is skipped entirely; format is checked before the uniqueness query, so
     * malformed values never reach the database.
     */
    private void validateUserFlag(String phone, String email, Long currentUserId) {
        if (StrUtil.isNotBlank(phone)) {
            if (!phone.matches(PHONE_REGEX)) {
                throw new UserException("手机号格式错误");
            }
            if (userMapper.exists(Wrappers.<User>lambdaQuery().eq(User::getPhone, phone).
                    ne(currentUserId != null, User::getId, currentUserId))) {
                throw new UserException("手机已存在");
            }
        }
        if (StrUtil.isNotBlank(email)) {
            if (!email.matches(EMAIL_REGEX)) {
                throw new UserException("邮箱格式错误");
            }
            if (userMapper.exists(Wrappers.<User>lambdaQuery().eq(User::getEmail, email).
                    ne(currentUserId != null, User::getId, currentUserId))) {
                throw new UserException("邮箱已存在");
            }
        }
    }
}
