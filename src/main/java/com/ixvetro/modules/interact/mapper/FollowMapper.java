/*
 * MyBatis-Plus mapper for follow rows, adding two SQL statements keyed by the user_id and
 * follow_user_id pair on top of the inherited CRUD methods.
 */
package com.ixvetro.modules.interact.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.ixvetro.modules.interact.entity.Follow;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

/**
 * The delete statement removes every row for the pair and returns true when at least one matched;
 * queryCount returns 0 when the pair has no row.
 */
@Mapper
public interface FollowMapper extends BaseMapper<Follow> {

    /**
     * 取消关注，删除了记录时返回 true
     */
    @Delete("DELETE FROM follow WHERE user_id = #{userId} AND follow_user_id = #{followUserId}")
    boolean delete(@Param("userId") Long userId, @Param("followUserId") Long followUserId);

    /**
     * 统计 userId 关注 followUserId 的记录数
     */
    @Select("SELECT COUNT(*) FROM follow WHERE user_id = #{userId} AND follow_user_id = #{followUserId}")
    Integer queryCount(@Param("userId") Long userId, @Param("followUserId") Long followUserId);
}
