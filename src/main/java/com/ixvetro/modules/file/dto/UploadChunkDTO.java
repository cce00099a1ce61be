/*
 * Carries one uploaded chunk with the whole file's MD5, the chunk total and the names; Lombok's
 * @Data and @Builder generate accessors, equals/hashCode, toString and a builder.
 */
package com.ixvetro.modules.file.dto;

import lombok.Builder;
import lombok.Data;

import org.springframework.web.multipart.MultipartFile;

@Data
@Builder
public class UploadChunkDTO {
    private MultipartFile file;     // 文件流
    private String fileMd5;         // 文件整体的 MD5
    private Integer chunkNumber;    // 当前切片序号
    private Integer totalChunks;    // 文件总切片数
    private String fileType;        // 文件类型
    private String fileName;        // 原始文件名
}
