/*
 * Post paging query that carries only the page fields inherited from PageRequest.
 */
package com.ixvetro.modules.post.dto.req;

import com.ixvetro.common.domain.page.PageRequest;

import lombok.Data;

@Data
public class PostPageQueryDTO extends PageRequest {

}
