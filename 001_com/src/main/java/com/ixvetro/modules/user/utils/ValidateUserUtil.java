package com.ixvetro.modules.user.utils;

import cn.hutool.core.util.StrUtil;

import com.baomidou.mybatisplus.core.toolkit.Wrappers;
import com.ixvetro.common.exception.UserException;
import com.ixvetro.modules.user.dto.UserChangeInfoDTO;
import com.ixvetro.modules.user.dto.UserRegisterDTO;
import com.ixvetro.modules.user.entity.User;
import com.ixvetro.modules.user.mapper.UserMapper;

import lombok.AllArgsConstructor;

import org.springframework.stereotype.Component;

@Component
@AllArgsConstructor
public class ValidateUserUtil {
    /**
     * Eleven digits starting with 1 with a restricted second and third digit, e.g. 13812345678
     * matches.
     */
    public static final String PHONE_REGEX = "^1([38][0-9]|4[579]|5[0-3,5-9]|6[6]|7[0135678]|9[89])\\d{8}$";
    public static final String EMAIL_REGEX = "^[a-zA-Z0-9_-]+@[a-zA-Z0-9_-]+(\\.[a-zA-Z0-9_-]+)+$";
    /**
     * Either 12 or 13 digits, or two uppercase letters followed by 8 to 10 digits.
     */
    public static final String STUDENTID_REGEX = "^(?:\\d{12,13}|[A-Z]{2}\\d{8,10})$";
    /**
     * \w allows letters, digits and underscore only; length must be 6 to 32.
     */
    public static final String PASSWORD_REGEX = "^\\w{6,32}$";

    private final UserMapper userMapper;

    // 检验注册时的数据
    public void validateRegisterUser(UserRegisterDTO userRegisterDTO) {
        String username = userRegisterDTO.getUsername();
        String password = userRegisterDTO.getPassword();
        String phone = userRegisterDTO.getPhone();
        String email = userRegisterDTO.getEmail();
        String studentId = userRegisterDTO.getStudentId();

        if (StrUtil.isBlank(username)) {
            throw new UserException("用户名不能为空");
        }
        if (StrUtil.isBlank(password)) {
            throw new UserException("密码不能为空");
        }
        // 手机号、邮箱、学号必须且只能填一个作为账号
        int cnt = 0;
        if  (StrUtil.isNotBlank(phone)) cnt++;
        if  (StrUtil.isNotBlank(email)) cnt++;
        if  (StrUtil.isNotBlank(studentId)) cnt++;
        // Blank strings count as absent, so exactly one of phone, email or student id must carry
        // text.
        if  (cnt == 0) throw new UserException("必须填写手机号、邮箱或学号其中一种注册方式");
        if  (cnt > 1) throw new UserException("只能选择一种注册方式（手机/邮箱/学号）");

        // Called from here, password is known non-blank; a direct call with a null password fails
        // on matches.
        validateFormats(userRegisterDTO);
    }

    public void validateFormats(UserRegisterDTO userRegisterDTO) {
        String username = userRegisterDTO.getUsername();
        String password = userRegisterDTO.getPassword();
        String phone = userRegisterDTO.getPhone();
        String email = userRegisterDTO.getEmail();
        String studentId = userRegisterDTO.getStudentId();
        // 检验冲突数据
        // 检查用户名是否已存在
        if (userMapper.exists
                (Wrappers.<User>lambdaQuery()
                        .eq(User::getUsername, username))) {
            throw new UserException("用户名已存在");
        }
        // 检查密码格式是否正确
        if (!password.matches(PASSWORD_REGEX)) {
            throw new UserException("密码格式错误");
        }

        // A null id excludes no row from the uniqueness checks, which is right for registration.
        validateUserFlag(phone, email, studentId, null);
    }

    public void validateFormats(UserChangeInfoDTO userChangeInfoDTO, Long currentUserId) {
        String username = userChangeInfoDTO.getUsername();
        String phone = userChangeInfoDTO.getPhone();
        String email = userChangeInfoDTO.getEmail();
        String studentId = userChangeInfoDTO.getStudentId();
        // 从username去数据库查，看有没人比当前用户多用了这个名字
        if (userMapper.exists
                (Wrappers.<User>lambdaQuery()
                         .eq(User::getUsername, userChangeInfoDTO.getUsername())
                         .ne(currentUserId != null, User::getId, currentUserId))) {
            throw new UserException("用户名已被使用");
        }

        validateUserFlag(phone, email, studentId, currentUserId);
    }

    /**
     * Blank fields are skipped entirely; each present field is format-checked before the database
     * query, so malformed input never costs a lookup. Checks run phone, email, student id, and the
     * first failure is the one reported.
     */
    private void validateUserFlag(String phone, String email, String studentId, Long currentUserId) {
        // 检查手机号、邮箱、学号格式是否正确
        if (StrUtil.isNotBlank(phone)) {
            if (!phone.matches(PHONE_REGEX)) {
                throw new UserException("手机号格式错误");
            }
            // 检查手机号是否已存在
            if (userMapper.exists
                    (Wrappers.<User>lambdaQuery()
                             .eq(User::getPhone, phone)
                             .ne(currentUserId != null, User::getId, currentUserId))) {
                throw new UserException("手机已存在");
            }
        }
        if (StrUtil.isNotBlank(email)) {
            if (!email.matches(EMAIL_REGEX)) {
                throw new UserException("邮箱格式错误");
            }
            if (userMapper.exists
                    (Wrappers.<User>lambdaQuery()
                             .eq(User::getEmail, email)
                             .ne(currentUserId != null, User::getId, currentUserId))) {
                throw new UserException("邮箱已存在");
            }
        }
        if (StrUtil.isNotBlank(studentId)) {
            if (!studentId.matches(STUDENTID_REGEX)) {
                throw new UserException("学号格式错误");
            }
            if (userMapper.exists
                    (Wrappers.<User>lambdaQuery()
                             .eq(User::getStudentId, studentId)
                             .ne(currentUserId != null, User::getId, currentUserId))) {
                throw new UserException("学号已存在");
            }
        }
    }
}
