package com.ixvetro.modules.user.service.impl;

import cn.hutool.core.bean.BeanUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.crypto.digest.BCrypt;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.toolkit.Wrappers;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.ixvetro.common.domain.UserDTO;
import com.ixvetro.common.exception.UserException;
import com.ixvetro.common.utils.JWTUtil;
import com.ixvetro.common.utils.RedisUtil;
import com.ixvetro.common.utils.UserContext;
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

import static com.ixvetro.modules.user.constant.UserConstant.EXPIRE_TIME;

/**
 * 用户登录服务具体实现类
 */

@Service
@RequiredArgsConstructor
public class UserLoginServiceImpl extends ServiceImpl<UserMapper, User> implements UserLoginService {

    /**
     * 用户mapper
     */
    private final UserMapper userMapper;

    /**
     * RedisUtil
     */
    private final RedisUtil redisUtil;

    /**
     * JWTUtil
     */
    private final JWTUtil jwtUtil;

    /**
     * 用户校验工具类
     */
    private final ValidateUserUtil validateUserUtil;


    /**
     * 根据用户标识查找用户
     *
     * @param userFlag 用户标识
     * @return User
     */
    private User getUserByFlag(String userFlag) {

        if (StrUtil.isBlank(userFlag)) {
            throw new UserException("用户标识不能为空");
        }
        // Any "@" marks an email, so the phone check and username lookup are never tried for such
        // input.
        boolean isEmail = userFlag.contains("@");
        // Eleven digits starting with 1 and a listed second and third digit; anything else falls
        // back to username.
        boolean isPhone = !isEmail && userFlag.matches("^1([38][0-9]|4[579]|5[0-3,5-9]|6[6]|7[0135678]|9[89])\\d{8}$");

        LambdaQueryWrapper<User> wrapper = Wrappers.lambdaQuery();
        if (isEmail) {
            wrapper.eq(User::getEmail, userFlag);
        } else if (isPhone) {
            wrapper.eq(User::getPhone, userFlag);
        } else {
            wrapper.eq(User::getUsername, userFlag);
        }

        // selectOne expects at most one match; duplicate values in the chosen column would make it
        // fail.
        User user = userMapper.selectOne(wrapper);

        if (user == null) {
            throw new UserException("用户不存在");
        }
        return user;
    }

    /**
     * 生成双token
     *
     * @param userDTO 用户DTO
     */
    private void generateTokens(UserDTO userDTO) {

        //  生成令牌
        String accessToken = jwtUtil.generateAccessToken(userDTO);
        // Both tokens are built from the same user info before being stored on the DTO returned to
        // the caller.
        String refreshToken = jwtUtil.generateRefreshToken(userDTO);
        userDTO.setAccessToken(accessToken);
        userDTO.setRefreshToken(refreshToken);

        // 存 refreshToken, 过期时间15天
        String key = "refresh_token:" + userDTO.getUserId();
        // 第三个参数是过期时间，第四个参数是时间单位
        redisUtil.set(key, refreshToken, EXPIRE_TIME, TimeUnit.DAYS);
    }

    /**
     * @param userLoginDTO 用户登录DTO
     * @return UserDTO 登录后返回用户信息
     */
    @Override
    public UserDTO login(UserLoginDTO userLoginDTO) {

        String userFlag = userLoginDTO.getUserFlag();
        String password = userLoginDTO.getPassword();

        User user = getUserByFlag(userFlag);
        // The same message is not used for unknown users, which are rejected earlier in
        // getUserByFlag.
        if (!BCrypt.checkpw(password, user.getPassword())) {
            throw new UserException("密码错误");
        }

        // Only id and username go into the DTO and tokens; other user fields are not exposed.
        UserDTO userDTO = UserDTO.builder().userId(user.getId()).username(user.getUsername()).build();
        // Stores the refresh token in Redis keyed by user id, replacing any earlier one, so only
        // the latest login keeps a valid refresh token.
        generateTokens(userDTO);

        return userDTO;
    }

    /**
     * 检查登录
     *
     * @param accessToken access token
     * @return UserDTO 用户信息
     */
    @Override
    public UserDTO checkLogin(String accessToken, String refreshToken) {
        return jwtUtil.checkLogin(accessToken, refreshToken);
    }

    /**
     * 登出
     */
    @Override
    public void logout(HttpServletRequest request) {
        // 从请求头中获取 Authorization
        String accessToken = request.getHeader("Authorization");

        // 1.清除 refresh token（使用 RedisUtil）
        Long userId = UserContext.getUserId();
        // Logout requires a logged-in context; the refresh key cannot be built without a user id.
        if (userId == null) {
            throw new UserException("用户不存在");
        }
        String refreshKey = "refresh_token:" + userId;
        // Deleting the refresh token ends every session of this user, not just the current
        // request.
        redisUtil.delete(refreshKey);

        // 2. 加入黑名单，防止 access token 被继续使用（使用 RedisUtil）
        if (StrUtil.isNotBlank(accessToken)) {
            // Strips the "Bearer " scheme prefix; a header without it is used as is.
            String rawToken = accessToken.replace("Bearer ", "");
            // The blacklist entry lives only as long as the token's remaining lifetime, in
            // milliseconds, so Redis does not keep expired tokens.
            long expire = jwtUtil.getRemainingTime(rawToken);
            redisUtil.set("blacklist:" + rawToken, "1", expire, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * 注册
     *
     * @param userRegisterDTO 用户注册DTO
     * @return UserDTO 注册后返回用户信息
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public UserDTO register(UserRegisterDTO userRegisterDTO) {

        // 数据格式校验
        validateUserUtil.validateRegisterUser(userRegisterDTO);

        // 拷贝
        User user = BeanUtil.copyProperties(userRegisterDTO, User.class);
        // 设置加密密码
        String encodedPassword = BCrypt.hashpw(userRegisterDTO.getPassword(), BCrypt.gensalt());
        // The hash replaces the plain password copied from the DTO before saving.
        user.setPassword(encodedPassword);
        user.setCreateTime(LocalDateTime.now());
        user.setUpdateTime(LocalDateTime.now());

        //  添加用户
        save(user);

        //  生成令牌
        UserDTO userDTO = UserDTO.builder().userId(user.getId()).username(user.getUsername()).build();
        // Runs after save so the generated user id is available; a Redis failure throws and rolls
        // back the insert.
        generateTokens(userDTO);

        return userDTO;
    }
}
