/*
 * Checks user data before registration or profile changes, throwing UserException at the first
 * broken rule. validateRegisterUser requires username and password and exactly one of phone, email
 * or student id. validateFormats then checks username uniqueness and password format, and
 * validateUserFlag checks format and then uniqueness of each supplied identifier. The change-info
 * overload runs the same identifier checks but leaves the current user's own row out of every
 * uniqueness query.
 */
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
   * Eleven digits beginning with 1, with the next two digits from the listed sets: '13812345678'
   * passes, '12812345678' fails.
   */
  public static final String PHONE_REGEX = "^1([38][0-9]|4[579]|5[0-35-9]|6[6]|7[0135678]|9[89])\\d{8}$"; // 手机号码正则
  public static final String EMAIL_REGEX = "^[a-zA-Z0-9_-]+@[a-zA-Z0-9_-]+(\\.[a-zA-Z0-9_-]+)+$"; // 邮箱正则
  /**
   * Either 12 or 13 digits, or two uppercase letters followed by 8 to 10 digits, such as
   * 'AB12345678'.
   */
  public static final String STUDENTID_REGEX = "^(?:\\d{12,13}|[A-Z]{2}\\d{8,10})$"; // 学号正则
  /**
   * Word characters only, that is letters, digits and underscore, 6 to 32 of them.
   */
  public static final String PASSWORD_REGEX = "^\\w{6,32}$"; // 密码正则

  private final UserMapper userMapper;

  /**
   * 对用户注册所有信息进行校验
   *
   * @param userRegisterDTO 用户注册信息
   */
  public void validateRegisterUser(UserRegisterDTO userRegisterDTO) {
    String username = userRegisterDTO.getUsername();
    String password = userRegisterDTO.getPassword();
    String phone = userRegisterDTO.getPhone();
    String email = userRegisterDTO.getEmail();
    String studentId = userRegisterDTO.getStudentId();

    // ===== 1. 基础非空校验 =====
    if (StrUtil.isBlank(username)) {
      // The blank checks run first so that validateFormats can call password.matches without
      // meeting null.
      throw new UserException("\u7528\u6237\u540d\u4e0d\u80fd\u4e3a\u7a7a");
    }
    if (StrUtil.isBlank(password)) {
      throw new UserException("\u5bc6\u7801\u4e0d\u80fd\u4e3a\u7a7a");
    }

    // ===== 2. 注册方式校验 =====
    // 统计非空注册方式数量
    int cnt = 0;
    // Blank values do not count. Phone and email both filled gives 2 and is rejected, so a
    // registration carries exactly one identifier.
    if (StrUtil.isNotBlank(phone)) cnt++;
    if (StrUtil.isNotBlank(email)) cnt++;
    if (StrUtil.isNotBlank(studentId)) cnt++;

    if (cnt == 0) {
      throw new UserException("\u5fc5\u987b\u586b\u5199\u624b\u673a\u53f7\u3001\u90ae\u7bb1\u6216\u5b66\u53f7\u5176\u4e2d\u4e00\u79cd\u6ce8\u518c\u65b9\u5f0f");
    } else if (cnt > 1) {
      throw new UserException("\u53ea\u80fd\u9009\u62e9\u4e00\u79cd\u6ce8\u518c\u65b9\u5f0f\uff08\u624b\u673a/\u90ae\u7bb1/\u5b66\u53f7\uff09");
    }

    // 3. 格式与唯一性校验
    validateFormats(userRegisterDTO);
  }

  /**
   * 对用户的用户名 密码等所有信息进行校验
   *
   * @param userRegisterDTO 用户注册信息
   */
  public void validateFormats(UserRegisterDTO userRegisterDTO) {
    // ===== 1. 格式与唯一性校验 =====
    String username = userRegisterDTO.getUsername();
    String password = userRegisterDTO.getPassword();
    String phone = userRegisterDTO.getPhone();
    String email = userRegisterDTO.getEmail();
    String studentId = userRegisterDTO.getStudentId();
    // 用户名唯一
    if (userMapper.exists(Wrappers.<User>lambdaQuery().eq(User::getUsername, username))) {
      // No id is excluded at registration, so any existing row with this username fails.
      throw new UserException("\u7528\u6237\u540d\u5df2\u5b58\u5728");
    }

    // 密码格式校验（6-32位字母、数字、下划线）
    if (!password.matches(PASSWORD_REGEX)) {
      throw new UserException("\u5bc6\u7801\u683c\u5f0f\u9519\u8bef");
    }

    // 公共校验
    validateUserFlag(phone, email, studentId, null);
  }

  /**
   * 对用户要更改的信息进行校验，唯一性检查时排除当前用户
   *
   * @param userChangeInfoDTO 用户要更改的信息
   * @param currentUserId 用户id（为null时不排除任何用户）
   */
  public void validateFormats(UserChangeInfoDTO userChangeInfoDTO, Long currentUserId) {
    String username = userChangeInfoDTO.getUsername();
    String phone = userChangeInfoDTO.getPhone();
    String email = userChangeInfoDTO.getEmail();
    String studentId = userChangeInfoDTO.getStudentId();

    // The ne clause is added only when currentUserId is non-null, so a user keeping their own
    // username does not collide with their own row.
    if (userMapper.exists(Wrappers.<User>lambdaQuery().eq(User::getUsername, userChangeInfoDTO.getUsername()).ne(currentUserId != null, User::getId, currentUserId))) {
      throw new UserException("\u7528\u6237\u540d\u5df2\u88ab\u4f7f\u7528");
    }

    // 公共校验
    validateUserFlag(phone, email, studentId, currentUserId);
  }

  /**
   * 验证用户信息(手机，邮箱，学号)
   * @param phone 手机号码
   * @param email 邮箱
   * @param studentId 学号
   * @param currentUserId 用户id（用户id为null时不进行过滤id）
   */
  private void validateUserFlag(String phone, String email, String studentId, Long currentUserId) {
    // ===== 公共校验逻辑 =====
    // 验证手机格式和唯一性
    if (StrUtil.isNotBlank(phone)) {
      // Format is checked before the database query, so malformed values never reach the
      // uniqueness lookup.
      if (!phone.matches(PHONE_REGEX)) {
        throw new UserException("\u624b\u673a\u53f7\u683c\u5f0f\u9519\u8bef");
      }
      // This uses the same exclusion as the username check, so with a null id every row counts.
      if (userMapper.exists(Wrappers.<User>lambdaQuery().eq(User::getPhone, phone).ne(currentUserId != null, User::getId, currentUserId))) {
        throw new UserException("\u624b\u673a\u5df2\u5b58\u5728");
      }
    }

    // 验证邮箱格式和唯一性
    if (StrUtil.isNotBlank(email)) {
      if (!email.matches(EMAIL_REGEX)) {
        throw new UserException("\u90ae\u7bb1\u683c\u5f0f\u9519\u8bef");
      }
      if (userMapper.exists(Wrappers.<User>lambdaQuery().eq(User::getEmail, email).ne(currentUserId != null, User::getId, currentUserId))) {
        throw new UserException("\u90ae\u7bb1\u5df2\u5b58\u5728");
      }
    }

    // 验证学号格式和唯一性
    if (StrUtil.isNotBlank(studentId)) {
      // Student ids follow the same order, format first and then uniqueness.
      if (!studentId.matches(STUDENTID_REGEX)) {
        throw new UserException("\u5b66\u53f7\u683c\u5f0f\u9519\u8bef");
      }
      if (userMapper.exists(Wrappers.<User>lambdaQuery().eq(User::getStudentId, studentId).ne(currentUserId != null, User::getId, currentUserId))) {
        throw new UserException("\u5b66\u53f7\u5df2\u5b58\u5728");
      }
    }
  }
}
