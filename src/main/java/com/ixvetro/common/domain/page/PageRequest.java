/*
 * The defaults apply only when a field is absent; an explicit null replaces them.
 */
package com.ixvetro.common.domain.page;

import lombok.Data;

/**
 * 分页请求，未传时默认第 1 页、每页 10 条
 */
@Data
public class PageRequest {

    private Long current = 1L;

    private Long size = 10L;
}
