/*
 * Authenticates, registers and signs out users, issuing JWT access and refresh tokens. Login and
 * registration both end in generateTokens, which writes the tokens onto a UserDTO holding only the
 * user id and username. It also stores the refresh token in Redis under REFRESH_TOKEN_PREFIX plus
 * the user id, so each user has a single refresh-token key. Logout deletes that same key and, when
 * an Authorization header is present, stores the bare access token under BLACKLIST_PREFIX for the
 * milliseconds the token has left. Registration saves the row before issuing tokens because the
 * DTO is built from the id the save gives the entity.
 */
package com.ixvetro.modules.user.service.impl;

import cn.hutool.core.bean.BeanUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.crypto.digest.BCrypt;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.toolkit.Wrappers;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.ixvetro.common.domain.UserDTO;
import com.ixvetro.common.exception.UserException;
import com.ixvetro.common.interceptor.AuthInterceptor;
import com.ixvetro.common.utils.JWTUtil;
import com.ixvetro.common.utils.RedisUtil;
import com.ixvetro.common.utils.UserContext;
import com.ixvetro.modules.user.constant.UserConstant;
import com.ixvetro.modules.user.dto.UserLoginDTO;
import com.ixvetro.modules.user.dto.UserRegisterDTO;
import com.ixvetro.modules.user.entity.User;
import com.ixvetro.modules.user.mapper.UserMapper;
import com.ixvetro.modules.user.service.UserLoginService;
import com.ixvetro.modules.user.utils.ValidateUserUtil;

import jakarta.servlet.http.HttpServletRequest;

import java.time.LocalDateTime;
import java.util.concurrent.TimeUnit;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import static com.ixvetro.common.constants.RedisConstant.BLACKLIST_PREFIX;
import static com.ixvetro.common.constants.RedisConstant.REFRESH_TOKEN_PREFIX;

@Service
@RequiredArgsConstructor
public class UserLoginServiceImpl extends ServiceImpl<UserMapper, User>
    implements UserLoginService {
  private final UserMapper userMapper;
  private final RedisUtil redisUtil;
  private final JWTUtil jwtUtil;
  private final ValidateUserUtil validateUserUtil;

  /**
   * 多种方式获取用户
   *
   * @param userFlag 用户标识
   * @return 用户
   */
  private User getUserByFlag(String userFlag) {
    // 验证是否为空
    if (StrUtil.isBlank(userFlag)) {
      // A null, empty or whitespace-only flag is rejected here, before contains or matches below
      // could run on null.
      throw new UserException("\u7528\u6237\u6807\u8bc6\u4e0d\u80fd\u4e3a\u7a7a");
    }
    // 判断用户标识是否为邮箱、手机号或者用户名
    boolean isEmail = userFlag.contains("@");
    // Classification order matters: any flag containing '@' is looked up by email, even if
    // malformed. Only a whole-string PHONE_REGEX match counts as a phone, so '13812345678' queries
    // the phone column while 'alice' or '123' falls through to username.
    boolean isPhone = !isEmail && userFlag.matches(ValidateUserUtil.PHONE_REGEX);

    // 构造查询
    LambdaQueryWrapper<User> wrapper = Wrappers.lambdaQuery();
    // 判断后构造不同类型查询
    if (isEmail) {
      wrapper.eq(User::getEmail, userFlag); // 通过邮箱
    } else if (isPhone) {
      wrapper.eq(User::getPhone, userFlag); // 通过手机号
    } else {
      wrapper.eq(User::getUsername, userFlag); // 通过用户名
    }

    // Only the one chosen column is compared, so a flag that equals another user's value in a
    // different column still finds nothing here.
    User user = userMapper.selectOne(wrapper);
    // 验证用户是否存在
    if (user == null) {
      throw new UserException("\u7528\u6237\u4e0d\u5b58\u5728");
    }
    return user;
  }

  /**
   * 生成accessToken和refreshToken,并将refreshToken放入redis当中
   *
   * @param userDTO 用户dto
   */
  private void generateTokens(UserDTO userDTO) {
    // 生成accessToken和refreshToken
    String accessToken = jwtUtil.generateAccessToken(userDTO);
    String refreshToken = jwtUtil.generateRefreshToken(userDTO);

    // 设置到dto返回
    userDTO.setAccessToken(accessToken);
    userDTO.setRefreshToken(refreshToken);

    // 将refreshToken放入redis，有效期15天
    String key = REFRESH_TOKEN_PREFIX + userDTO.getUserId();
    // EXPIRE_TIME is read as days here, and the key is built from the user id rather than from the
    // token.
    redisUtil.set(key, refreshToken, UserConstant.EXPIRE_TIME, TimeUnit.DAYS);
  }

  /**
   * 用户登录
   *
   * @param userLoginDTO 登录信息
   * @return 带有令牌的用户dto
   */
  @Override
  public UserDTO login(UserLoginDTO userLoginDTO) {
    String userFlag = userLoginDTO.getUserFlag();
    String password = userLoginDTO.getPassword();

    // 根据userFlag获取用户
    User user = getUserByFlag(userFlag);

    // 验证密码
    if (!BCrypt.checkpw(password, user.getPassword())) {
      // A wrong password throws before generateTokens, so failed logins write nothing to Redis.
      throw new UserException("\u5bc6\u7801\u9519\u8bef");
    }

    // 封装部分数据到userDTO
    UserDTO userDTO = UserDTO.builder().userId(user.getId()).username(user.getUsername()).build();
    // generateTokens fills both token fields on this same object, which is what the caller gets
    // back.
    generateTokens(userDTO);

    // 返回UserDTO
    return userDTO;
  }

  /**
   * 验证登录状态
   *
   * @param accessToken 访问令牌
   * @param refreshToken 刷新令牌
   * @return 用户dto
   */
  @Override
  public UserDTO checkLogin(String accessToken, String refreshToken) {
    // 验证登录并返回userDTO
    return jwtUtil.checkLogin(accessToken, refreshToken);
  }

  /**
   * 用户退出登录 1.删除redis中的refreshToken 2.将accessToken放入redis黑名单，ttl为其剩余过期时间
   *
   * @param request 请求
   */
  @Override
  public void logout(HttpServletRequest request) {
    // 从请求头获取accessToken
    String accessToken = request.getHeader(AuthInterceptor.AUTHORIZATION_HEADER); // 获取带有Bearer 前缀的token

    // 从上下文获得用户id
    Long userId = UserContext.getUserId();
    // 用户不存在
    if (userId == null) {
      // Without an id in UserContext no refresh key can be built, so logout fails before deleting
      // or blacklisting anything.
      throw new UserException("\u7528\u6237\u4e0d\u5b58\u5728");
    }
    // 构造refreshToken的key
    String refreshKey = REFRESH_TOKEN_PREFIX + userId;
    // 直接删除
    redisUtil.delete(refreshKey);

    // 将accessToken存入黑名单
    if (StrUtil.isNotBlank(accessToken)) {
      // 移除前缀
      String rawToken = accessToken.replace(JWTUtil.TOKEN_PREFIX, "");
      // 获取剩余过期时间
      long expire = jwtUtil.getRemainingTime(rawToken);

      // 创建对应黑名单键
      String blackKey = BLACKLIST_PREFIX + rawToken;
      // 将accessToken存入黑名单并设定ttl时间
      redisUtil.set(blackKey, "1", expire, TimeUnit.MILLISECONDS);
    }
  }

  /**
   * 用户注册
   *
   * @param userRegisterDTO 用户注册信息
   * @return 用户dto
   */
  @Override
  @Transactional(rollbackFor = Exception.class)
  public UserDTO register(UserRegisterDTO userRegisterDTO) {
    // 验证用户
    validateUserUtil.validateRegisterUser(userRegisterDTO);
    // 转换
    User user = BeanUtil.copyProperties(userRegisterDTO, User.class);

    // 哈希处理密码
    String encodedPassword = BCrypt.hashpw(userRegisterDTO.getPassword(), BCrypt.gensalt());
    // BeanUtil.copyProperties also copied the raw password onto the entity. Replacing it with a
    // BCrypt hash under a fresh salt means only the hash is saved, and login later checks it with
    // BCrypt.checkpw.
    user.setPassword(encodedPassword);

    // 设置创建和更新时间
    user.setCreateTime(LocalDateTime.now());
    // now() is called twice, so the two timestamps can differ by a tiny amount.
    user.setUpdateTime(LocalDateTime.now());

    // 存入数据库
    this.save(user);

    // 封装部分信息
    UserDTO userDTO = UserDTO.builder().userId(user.getId()).username(user.getUsername()).build();

    // 直接生成令牌
    generateTokens(userDTO);
    // 返回封装的userDTO
    return userDTO;
  }
}
