/*
 * Carries a single file with its type and MD5.
 */
package com.ixvetro.modules.file.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;

import org.springframework.web.multipart.MultipartFile;

@Data
@AllArgsConstructor
@Builder
public class UploadFileDTO {
    private MultipartFile file;
    private String fileType;// 业务的文件类别
    private String fileMd5;
}
