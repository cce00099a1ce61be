/*
 * MyBatis-Plus mapper giving the file service CRUD access to LjFile rows.
 */
package com.ixvetro.modules.file.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.ixvetro.modules.file.entity.LjFile;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface LjFileMapper extends BaseMapper<LjFile> {
}
