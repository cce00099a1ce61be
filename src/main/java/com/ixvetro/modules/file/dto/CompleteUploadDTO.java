/*
 * Names a whole chunked file by MD5 and chunk count; Lombok generates accessors and a builder.
 */
package com.ixvetro.modules.file.dto;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class CompleteUploadDTO {
    private String fileMd5;        // 文件整体的 MD5
    private Integer totalChunks;   // 总分片数
    private String fileType;       // 文件类型
    private String fileName;       // 原始文件名
}
