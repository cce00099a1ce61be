package com.ixvetro.modules.file.utils;

import cn.hutool.core.util.StrUtil;

import com.baomidou.mybatisplus.core.toolkit.Wrappers;
import com.ixvetro.common.exception.FileException;
import com.ixvetro.common.utils.RedisUtil;
import com.ixvetro.modules.file.dto.UploadChunkDTO;
import com.ixvetro.modules.file.dto.UploadFileDTO;
import com.ixvetro.modules.file.entity.LjFile;
import com.ixvetro.modules.file.mapper.LjFileMapper;

import io.minio.MinioClient;
import io.minio.StatObjectArgs;

import java.util.Arrays;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class ValidateFileUtil {

    // 校验分片完整性

        private final LjFileMapper ljFileMapper;
        private final RedisUtil redisUtil;
        private final GeneratePathUtil generatePathUtil;
        private final MinioClient minioClient;

        public void validateChunk(UploadChunkDTO chunkDTO) {
            if (chunkDTO.getFile().isEmpty()) {
                throw new FileException("分片数据不能为空");
            }
            if (StrUtil.isBlank(chunkDTO.getFileMd5())) {
                throw new FileException("文件MD5缺失");
            }
            if (chunkDTO.getChunkNumber() < 0) {
                throw new FileException("分片编号不能为负数");
            }
            if (chunkDTO.getTotalChunks() <= 0) {
                throw new FileException("总分片数必须大于0");
            }
            if (chunkDTO.getChunkNumber() >= chunkDTO.getTotalChunks()) {
                throw new FileException("分片序号不能大于分片总数");
            }
        }

        public void validateFile(UploadFileDTO dto) {
            if (dto.getFile().isEmpty()) {
                throw new FileException("文件不能为空");
            }
            if (StrUtil.isBlank(dto.getFileMd5())) {
                throw new FileException("文件MD5缺失");
            }
            List<String> allowedTypes = Arrays.asList("image", "video");
            if (!allowedTypes.contains(dto.getFileType())) {
                throw new FileException("不支持的文件类型");
            }
            long MAX_FILE_SIZE = 10 * 1024 * 1024;
            if (dto.getFile().getSize() > MAX_FILE_SIZE) {
                throw new FileException("上传文件大小过大");
            }
        }

    /**
     * 根据MD5查询已存在的文件
     * 如果存在则返回文件ID，否则返回null
     */
    public Long getExistedFileId(String fileMd5) {
        LjFile file = ljFileMapper.selectOne(Wrappers.<LjFile>lambdaQuery()
                .eq(LjFile::getFileMd5, fileMd5));
        if (file == null) {
            return null;
        }
        return file.getId();
    }

    /**
     * 双重检测分片是否存在（Redis + MinIO）
     */
    public boolean isChunkUploaded(String fileMd5, int chunkNumber) {
        String objectName = generatePathUtil.getChunkObjectName(fileMd5, chunkNumber);
        String redisKey = "file:chunks:" + fileMd5;

        // 优先查询Redis
        if (redisUtil.sIsMember(redisKey, chunkNumber)) {
            return true;
        }

        // 降级查询MinIO
        try {
            minioClient.statObject(StatObjectArgs.builder()
                    .bucket("chunks")
                    .object(objectName)
                    .build());
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 检查所有分片是否上传完成
     * 通过查询Redis集合的大小是否等于总分片数
     */
    public boolean areAllChunksUploaded(String fileMd5, int totalChunks) {
        String key = "file:chunks:" + fileMd5;
        List<Integer> uploadedChunks = redisUtil.sGet(key);
        // 检查集合大小是否匹配总数
        return uploadedChunks.size() == totalChunks;
    }

    /**
     * 获取已存在的文件URL
     */
    public String getExistedFileUrl(String fileMd5) {
        LjFile file = ljFileMapper.selectOne(Wrappers.<LjFile>lambdaQuery()
                .eq(LjFile::getFileMd5, fileMd5));
        if (file == null) {
            return null;
        }
        return file.getFileUrl();
    }

}
