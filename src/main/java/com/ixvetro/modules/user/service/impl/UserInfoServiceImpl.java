/*
 * Changes the logged-in user's profile, password and avatar. Each changing method takes the user
 * id from UserContext, loads that user and throws UserException if no row exists. It then checks
 * the input and writes the row with the inherited updateById. The avatar column receives the
 * object name built by GeneratePathUtil after FileServiceImpl uploads the file. uploadAvatar only
 * hands a file to the file service and leaves the user row untouched.
 */
package com.ixvetro.modules.user.service.impl;

import cn.hutool.core.bean.BeanUtil;
import cn.hutool.crypto.digest.BCrypt;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.ixvetro.common.exception.UserException;
import com.ixvetro.common.utils.UserContext;
import com.ixvetro.modules.file.dto.UploadFileDTO;
import com.ixvetro.modules.file.service.impl.FileServiceImpl;
import com.ixvetro.modules.file.utils.GeneratePathUtil;
import com.ixvetro.modules.file.utils.ValidateFileUtil;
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
public class UserInfoServiceImpl extends ServiceImpl<UserMapper, User> implements UserInfoService {
  private final UserMapper userMapper;
  private final ValidateUserUtil validateUserUtil;
  private final FileServiceImpl fileService;
  private final GeneratePathUtil generatePathUtil;
  private final ValidateFileUtil validateFileUtil;

  /**
   * 修改用户信息
   *
   * @param userChangeInfoDTO 修改信息 (用户名，手机，邮箱，学号,非null时进行修改)
   */
  @Override
  public void updateInfo(UserChangeInfoDTO userChangeInfoDTO) {
    // Reads the user that AuthInterceptor placed in UserContext for this request.
    Long userId = UserContext.getUserId(); // 从上下文获取用户id

    // 查询当前用户
    User currentUser = userMapper.selectById(userId);
    // 判断用户是否存在
    if (currentUser == null) {
      // The user must exist before the formats are checked, so a missing row is reported first.
      throw new UserException("\u7528\u6237\u4e0d\u5b58\u5728");
    }
    // 检验格式
    validateUserUtil.validateFormats(userChangeInfoDTO, userId);
    // 转换，并设置用户id和更新时间
    User user = BeanUtil.copyProperties(userChangeInfoDTO, User.class);
    // The copy takes only the four profile fields. The id comes from the context, so only the
    // caller's own row is updated, and updateTime is stamped here.
    user.setId(userId);
    user.setUpdateTime(LocalDateTime.now());
    // 更新数据库
    updateById(user);
  }

  /**
   * 修改用户密码
   *
   * @param password 用户修改的密码
   */
  @Override
  public void updatePassword(String password) {
    Long userId = UserContext.getUserId(); // 从上下文获取用户id

    // 获取当前用户
    User user = userMapper.selectById(userId);
    // 用户存在判断
    if (user == null) {
      throw new UserException("\u7528\u6237\u4e0d\u5b58\u5728");
    }
    // 检验新密码格式
    if (!password.matches(ValidateUserUtil.PASSWORD_REGEX)) {
      // A password that fails ValidateUserUtil.PASSWORD_REGEX is rejected before any hashing.
      throw new UserException("\u5bc6\u7801\u683c\u5f0f\u4e0d\u7b26\u5408\u8981\u6c42");
    }

    // 检验新密码不与旧密码相同
    if (BCrypt.checkpw(password, user.getPassword())) {
      // BCrypt.checkpw hashes the new password with the salt stored in the old hash. A match means
      // the new password equals the old one, and it is refused.
      throw new UserException("\u4fee\u6539\u5bc6\u7801\u4e0d\u80fd\u4e0e\u539f\u5bc6\u7801\u76f8\u540c");
    }
    // 加密新密码
    String encodedPassword = BCrypt.hashpw(password, BCrypt.gensalt());
    // gensalt makes a fresh random salt, so the same password hashes differently each time. The
    // whole loaded row is written back with the new hash and time.
    user.setPassword(encodedPassword);
    user.setUpdateTime(LocalDateTime.now());

    // 更新到数据库
    updateById(user);
  }

  /**
   * 修改用户头像的url
   *
   * @param uploadFileDTO 上传文件dto
   */
  @Override
  public void updateAvatar(UploadFileDTO uploadFileDTO) {
    Long userId = UserContext.getUserId(); // 从上下文获取用户id

    // 判断用户是否存在
    User user = userMapper.selectById(userId);
    // 用户存在判断
    if (user == null) {
      throw new UserException("\u7528\u6237\u4e0d\u5b58\u5728");
    }

    // The file checks run before anything is uploaded, and their exceptions are not wrapped by the
    // catch below.
    validateFileUtil.validateFile(uploadFileDTO); // 进行一系列检验

    // 上传到minio
    try {
      // The file id this returns is not kept; the avatar path is built separately from the
      // original file name and the MD5.
      fileService.uploadFileAndGetFileId(uploadFileDTO);
      // 根据文件名和md5生成文件路径
      String filePath =
          generatePathUtil.getObjectName(
              uploadFileDTO.getFile().getOriginalFilename(), uploadFileDTO.getFileMd5());
      // 将路径放入用户信息中
      user.setAvatar(filePath);
      // The user row changes only after the upload returns, so a failed upload leaves the old
      // avatar value in place.
      updateById(user);
    } catch (Exception e) {
      // Any exception from the upload, the path building or the database update is reported as
      // this one UserException.
      throw new UserException("\u4e0a\u4f20\u5934\u50cf\u5931\u8d25");
    }
  }

  /**
   * 上传头像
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
