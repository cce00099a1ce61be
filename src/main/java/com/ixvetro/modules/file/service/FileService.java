/*
 * Contract for storing files: bucket management, whole-file uploads returning a URL or a record
 * id, and chunked uploads that are sent piece by piece and then merged by completeUpload.
 */
package com.ixvetro.modules.file.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.ixvetro.modules.file.dto.CompleteUploadDTO;
import com.ixvetro.modules.file.dto.UploadChunkDTO;
import com.ixvetro.modules.file.dto.UploadFileDTO;
import com.ixvetro.modules.file.entity.LjFile;

import org.springframework.web.multipart.MultipartFile;

public interface FileService extends IService<LjFile> {
    Boolean createBucket(String bucketName);

    Boolean deleteBucket(String bucketName);

    /**
     * Returns an address for the stored file rather than a record id.
     */
    String uploadFile(MultipartFile file);

    /**
     * 直接上传完整文件并返回文件id
     */
    Long uploadFileAndGetFileId(UploadFileDTO uploadFileDTO);

    /**
     * 上传文件块
     */
    Boolean uploadChunk(UploadChunkDTO uploadChunkDTO);

    /**
     * 完成分片上传
     */
    Long completeUpload(CompleteUploadDTO completeUploadDTO);
}
