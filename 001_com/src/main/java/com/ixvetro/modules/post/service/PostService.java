package com.ixvetro.modules.post.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.ixvetro.common.domain.page.PageResponse;
import com.ixvetro.modules.post.dto.req.PostPageQueryDTO;
import com.ixvetro.modules.post.dto.req.PostSaveDTO;
import com.ixvetro.modules.post.dto.resp.PostBasicInfoDTO;
import com.ixvetro.modules.post.entity.Post;

import org.springframework.web.multipart.MultipartFile;

public interface PostService extends IService<Post> {


    void createPost(PostSaveDTO postSaveDTO);

    String setCover(MultipartFile cover);

    void updatePost(PostSaveDTO postSaveDTO);

    void deletePost(Long id);

    Post getPostDetail(Long id);

    PageResponse<PostBasicInfoDTO> pagePost(PostPageQueryDTO postPageQueryDTO);

    PageResponse<PostBasicInfoDTO> pagePostOfMe(PostPageQueryDTO postPageQueryDTO);
}
