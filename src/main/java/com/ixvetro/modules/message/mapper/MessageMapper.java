package com.ixvetro.modules.message.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.ixvetro.modules.message.entity.MessageDO;

import org.apache.ibatis.annotations.Mapper;

/**
 * <p>
 * 消息表 Mapper 接口
 * </p>
 */
@Mapper
public interface MessageMapper extends BaseMapper<MessageDO> {

}
