/*
 * Converts between the application's paging types and MyBatis-Plus pages. A PageRequest becomes a
 * Page for querying. The resulting IPage becomes a PageResponse whose records are mapped to
 * another type, while current, size and total are copied unchanged.
 */
package com.ixvetro.common.utils;

import cn.hutool.core.bean.BeanUtil;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.ixvetro.common.domain.page.PageRequest;
import com.ixvetro.common.domain.page.PageResponse;

import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

public class PageUtil {

    public static <R, T> PageResponse<R> convert(IPage<T> page, Function<? super T, ? extends R> mapper) {
        List<R> targetList = page.getRecords().stream().map(mapper).collect(Collectors.toList());
        return PageResponse.<R>builder()
                .current(page.getCurrent())
                .size(page.getSize())
                .records(targetList)
                .total(page.getTotal())
                .build();
    }

    public static <R, T> PageResponse<R> convert(IPage<T> page, Class<R> clazz) {
        // Each record is copied into a new instance of clazz by matching property names, so a
        // property without a same-named counterpart keeps the value the new instance starts with.
        List<R> targetList = page.getRecords().stream().map(each -> BeanUtil.copyProperties(each, clazz)).collect(Collectors.toList());
        return PageResponse.<R>builder()
                .current(page.getCurrent())
                .size(page.getSize())
                .records(targetList)
                .total(page.getTotal())
                .build();
    }

    public static Page convert(PageRequest request) {
        // Current and size are passed as given, so the page number keeps whatever numbering the
        // request uses.
        return new Page(request.getCurrent(), request.getSize());
    }

}
