/*
 * Declares a MyBatis mapper whose CRUD methods all come from BaseMapper over Post entities.
 */
package com.ixvetro.modules.post.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.ixvetro.modules.post.entity.Post;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface PostMapper extends BaseMapper<Post> {

}
