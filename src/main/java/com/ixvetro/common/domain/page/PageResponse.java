/*
 * Holds a page number, a page size, the total count across all pages and the records of that one
 * page.
 */
package com.ixvetro.common.domain.page;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 分页返回
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class PageResponse<T> {

    private Long current;

    private Long size;

    private Long total;

    private List<T> records;
}
