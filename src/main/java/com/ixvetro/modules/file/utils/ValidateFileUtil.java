/*
 * Validates chunk and whole-file upload requests, and checks the state of a chunked upload:
 * whether a file with a given MD5 is already stored in the LjFile table, whether one chunk exists,
 * and whether every chunk is recorded. Chunk state sits in a Redis set keyed by CHUNK_PREFIX plus
 * the file MD5 and holds chunk numbers. MinIO's CHUNK_BUCKET is asked only when that set lacks a
 * number. Every validation failure is raised as a FileException carrying a user-facing message.
 * Both MD5 lookups run the same query and differ only in the column they return.
 */
package com.ixvetro.modules.file.utils;

import cn.hutool.core.util.StrUtil;

import com.baomidou.mybatisplus.core.toolkit.Wrappers;
import com.ixvetro.common.exception.FileException;
import com.ixvetro.common.utils.RedisUtil;
import com.ixvetro.modules.file.constants.FileConstant;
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

/**
 * 文件验证工具类，提供文件上传入参的校验、状态检查及已存在文件的查询能力。
 * <ul>
 *     <li>参数校验：分片、完整文件上传入参合法性验证</li>
 *     <li>秒传支持：通过MD5查询已存在的文件</li>
 *     <li>分片状态：检查分片是否已上传，判断所有分片是否就绪</li>
 * </ul>
 */
@Component
@RequiredArgsConstructor
public class ValidateFileUtil {

    private final LjFileMapper ljFileMapper;
    /**
     * Reads the per-file Redis sets of chunk numbers used by isChunkUploaded and
     * areAllChunksUploaded.
     */
    private final RedisUtil redisUtil;
    /**
     * Builds the MinIO object name for a chunk from the MD5 and chunk number, so the fallback
     * check looks where chunks are stored.
     */
    private final GeneratePathUtil generatePathUtil;
    private final MinioClient minioClient;

    /**
     * 校验分片上传参数的合法性，包括分片数据、MD5、序号和总数的完整性。
     *
     * @param chunkDTO 分片上传数据传输对象
     * @throws FileException 当任一参数非法或为空时抛出
     */
    public void validateChunk(UploadChunkDTO chunkDTO) {
        if (chunkDTO.getFile().isEmpty()) {
            throw new FileException("分片数据不能为空");
        }
        if(StrUtil.isBlank(chunkDTO.getFileMd5())){
            throw new FileException("文件MD5缺失");
        }
        // Chunk numbers are zero-based, so with totalChunks 3 only 0, 1 and 2 get past this check
        // and the range check below; 3 is rejected.
        if (chunkDTO.getChunkNumber() < 0) {
            throw new FileException("分片编号不能为负数");
        }
        // Runs before the range check, so a zero or negative total is reported as such and not as
        // an out-of-range chunk number.
        if (chunkDTO.getTotalChunks() <= 0) {
            throw new FileException("总分片数必须大于0");
        }
        if (chunkDTO.getChunkNumber() >= chunkDTO.getTotalChunks()) {
            throw new FileException("分片序号不能大于分片总数");
        }
    }

    /**
     * 校验完整文件上传参数的合法性，包括文件内容、MD5、类型和大小限制。
     *
     * @param dto 文件上传数据传输对象
     * @throws FileException 当文件为空、MD5缺失、类型不支持或超出大小限制时抛出
     */
    public void validateFile(UploadFileDTO dto) {
        if (dto.getFile().isEmpty()) {
            throw new FileException("文件不能为空");
        }
        if (StrUtil.isBlank(dto.getFileMd5())) {
            throw new FileException("文件MD5缺失");
        }
        // List.contains uses equals, so the type must be exactly "image" or "video"; "Image",
        // "IMAGE" or null is rejected.
        if (!Arrays.asList("image", "video").contains(dto.getFileType())) {
            throw new FileException("不支持的文件类型");
        }
        // Only sizes strictly above the limit fail; a file exactly MAX_UPLOAD_SIZE long passes.
        if (dto.getFile().getSize() > FileConstant.MAX_UPLOAD_SIZE) {
            throw new FileException("上传文件大小过大");
        }
    }

    /**
     * 通过 MD5 查询已存在的文件 ID，用于秒传功能实现。
     *
     * @param fileMd5 文件MD5
     * @return 文件ID，若不存在则返回null
     */
    public Long getExistedFileId(String fileMd5) {
        // selectOne expects at most one row per MD5; when no row matches, null is returned to the
        // caller.
        LjFile file = ljFileMapper.selectOne(Wrappers.<LjFile>lambdaQuery()
                .eq(LjFile::getFileMd5, fileMd5));
        return file == null ? null : file.getId();
    }

    /**
     * 检查指定分片是否已上传至MinIO，优先查Redis缓存。
     *
     * @param fileMd5     文件 MD5
     * @param chunkNumber 分片编号
     * @return 若分片已上传则返回 true
     */
    public boolean isChunkUploaded(String fileMd5, int chunkNumber) {
        String objectName = generatePathUtil.getChunkObjectName(fileMd5, chunkNumber);
        String redisKey = FileConstant.CHUNK_PREFIX + fileMd5;

        // 双重校验：Redis命中直接返回，否则再确认MinIO中是否存在
        if (redisUtil.sIsMember(redisKey, chunkNumber)) {
            return true;
        }

        try {
            // 验证MinIO实际存在
            minioClient.statObject(StatObjectArgs.builder()
                    .bucket(FileConstant.CHUNK_BUCKET)
                    .object(objectName)
                    .build());
            // statObject returning without an exception means the object exists in the chunk
            // bucket.
            return true;
        } catch (Exception e) {
            // 对象不存在
            return false;
        }
    }

    /**
     * 判断所有分片是否已成功上传，判定标准为 Redis 中已记录的分片数等于总分片数。
     *
     * @param fileMd5     文件MD5
     * @param totalChunks 总分片数
     */
    public boolean areAllChunksUploaded(String fileMd5, int totalChunks) {
        String key = FileConstant.CHUNK_PREFIX + fileMd5;
        List<Integer> uploadedChunks = redisUtil.sGet(key);
        // Completion is a set-size comparison, and a set holds each chunk number once: with
        // totalChunks 4, {0,1,2,3} gives true and {0,1,3} gives false. MinIO is not consulted
        // here.
        return uploadedChunks.size() == totalChunks;
    }

    /**
     * 通过MD5查询已存在的文件URL，用于秒传场景返回已有文件的访问地址。
     *
     * @param fileMd5 文件MD5
     */
    public String getExistedFileUrl(String fileMd5) {
        LjFile file = ljFileMapper.selectOne(Wrappers.<LjFile>lambdaQuery()
                .eq(LjFile::getFileMd5, fileMd5));
        return file == null ? null : file.getFileUrl();
    }
}
