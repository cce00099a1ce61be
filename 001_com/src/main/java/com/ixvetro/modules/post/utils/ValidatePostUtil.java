package com.ixvetro.modules.post.utils;

import cn.hutool.core.util.StrUtil;

import com.ixvetro.common.exception.PostException;
import com.ixvetro.modules.post.dto.req.PostSaveDTO;
import com.ixvetro.modules.post.mapper.PostMapper;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

/**
 * 贴子工具类
 */
@Component
@RequiredArgsConstructor
public class ValidatePostUtil {

    private final PostMapper postMapper;

    /**
     * 格式校验
     *
     * @param postSaveDTO 贴子DTO
     */
    public void validatePost(PostSaveDTO postSaveDTO) {
        // Checks run in this order and stop at the first failure, so only one message is reported;
        // blank means null, empty or whitespace only.
        if (StrUtil.isBlank(postSaveDTO.getTitle())) {
            throw new PostException("标题不能为空");
        }
        if (StrUtil.isBlank(postSaveDTO.getImage())) {
            throw new PostException("未设置图片");
        }
        if (StrUtil.isBlank(postSaveDTO.getContent())) {
            throw new PostException("内容不能为空");
        }
        // A null category id is tested first so the unboxing in the comparison cannot throw; zero
        // and negatives are rejected.
        if (postSaveDTO.getCategoryId() == null || postSaveDTO.getCategoryId() <= 0) {
            throw new PostException("分区不合法");
        }
    }


    public void AIValidate(PostSaveDTO postSaveDTO) {

    }
}
