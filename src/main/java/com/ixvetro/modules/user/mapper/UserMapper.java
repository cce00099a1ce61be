package com.ixvetro.modules.user.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.ixvetro.modules.user.entity.User;

import org.apache.ibatis.annotations.Mapper;

/**
 * 用户mapper
 */
@Mapper
public interface UserMapper extends BaseMapper<User> {
}
