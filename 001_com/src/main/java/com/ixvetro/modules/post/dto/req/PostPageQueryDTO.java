package com.ixvetro.modules.post.dto.req;

import com.ixvetro.common.domain.page.PageRequest;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = false)
public class PostPageQueryDTO extends PageRequest {
}
