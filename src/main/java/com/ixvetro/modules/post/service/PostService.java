package com.ixvetro.modules.post.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.ixvetro.common.domain.page.PageResponse;
import com.ixvetro.modules.post.dto.req.PostPageQueryDTO;
import com.ixvetro.modules.post.dto.req.PostSaveDTO;
import com.ixvetro.modules.post.dto.resp.PostBasicInfoDTO;
import com.ixvetro.modules.post.dto.resp.PostInfoDTO;
import com.ixvetro.modules.post.entity.Post;

import org.springframework.web.multipart.MultipartFile;

/**
 * Post operations on top of the MyBatis-Plus generic service for the Post entity.
 */
public interface PostService extends IService<Post> {

    /**
     * 保存帖子
     *
     * @param postSaveDTO 帖子信息
     */
    void savePost(PostSaveDTO postSaveDTO);

    /**
     * 设置帖子封面
     *
     * @param file 图片
     */
    String setCover(MultipartFile file);

    /**
     * 更新帖子
     *
     * @param postSaveDTO 帖子信息
     */
    void updatePost(PostSaveDTO postSaveDTO);

    /**
     * 删除帖子
     *
     * @param id 帖子 ID
     */
    void deletePost(Long id);

    /**
     * 获取帖子详情
     *
     * @param id 帖子 ID
     * @return 帖子详情
     */
    PostInfoDTO getPostDetail(Long id);

    /**
     * 分页查询帖子列表
     *
     * @param postPageQueryDTO 帖子信息
     * @return 帖子列表
     */
    PageResponse<PostBasicInfoDTO> pagePost(PostPageQueryDTO postPageQueryDTO);

    /**
     * 分页查询个人帖子列表
     *
     * @param postPageQueryDTO 帖子信息
     * @return 帖子列表
     */
    PageResponse<PostBasicInfoDTO> pagePostOfMe(PostPageQueryDTO postPageQueryDTO);

    /**
     * 点赞/取消点赞帖子
     * @param id 帖子 ID
     */
    void likePost(Long id);
}
