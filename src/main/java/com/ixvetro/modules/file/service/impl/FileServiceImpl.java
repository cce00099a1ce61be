/*
 * Stores uploaded image and video files in MinIO and records each one as an LjFile row, through
 * three routes: a whole-file upload returning a URL, a whole-file upload returning the record id,
 * and a chunked upload finished by completeUpload. The whole-file routes and uploadChunk first ask
 * ValidateFileUtil for an existing file with the same MD5, and return early if one is found.
 * Chunks go to the chunk bucket, and their numbers are tracked in a Redis set per MD5.
 * completeUpload checks that set, composes the chunks in index order, re-hashes the result, saves
 * the row, and then clears both the chunk objects and the Redis key.
 */
package com.ixvetro.modules.file.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.ixvetro.common.exception.FileException;
import com.ixvetro.common.utils.RedisUtil;
import com.ixvetro.common.utils.UserContext;
import com.ixvetro.modules.file.constants.FileConstant;
import com.ixvetro.modules.file.dto.CompleteUploadDTO;
import com.ixvetro.modules.file.dto.UploadChunkDTO;
import com.ixvetro.modules.file.dto.UploadFileDTO;
import com.ixvetro.modules.file.entity.LjFile;
import com.ixvetro.modules.file.mapper.LjFileMapper;
import com.ixvetro.modules.file.service.FileService;
import com.ixvetro.modules.file.utils.GeneratePathUtil;
import com.ixvetro.modules.file.utils.ValidateFileUtil;

import io.minio.BucketExistsArgs;
import io.minio.ComposeObjectArgs;
import io.minio.ComposeSource;
import io.minio.GetObjectArgs;
import io.minio.GetPresignedObjectUrlArgs;
import io.minio.ListObjectsArgs;
import io.minio.MakeBucketArgs;
import io.minio.MinioClient;
import io.minio.PutObjectArgs;
import io.minio.RemoveBucketArgs;
import io.minio.RemoveObjectArgs;
import io.minio.RemoveObjectsArgs;
import io.minio.Result;
import io.minio.StatObjectArgs;
import io.minio.http.Method;
import io.minio.messages.DeleteError;
import io.minio.messages.DeleteObject;
import io.minio.messages.Item;

import jakarta.annotation.PostConstruct;

import java.io.IOException;
import java.io.InputStream;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.DigestUtils;
import org.springframework.web.multipart.MultipartFile;

@Slf4j
@Service
@RequiredArgsConstructor
public class FileServiceImpl extends ServiceImpl<LjFileMapper, LjFile> implements FileService {
    /**
     * Injected through the Lombok-generated constructor; all object storage calls in this class go
     * through this one client.
     */
    private final MinioClient minioClient;
    private final RedisUtil redisUtil;
    private final ValidateFileUtil validateFileUtil;
    private final GeneratePathUtil generatePathUtil;

    /**
     * Prefix for the URLs built by uploadFile, which have the form endpoint/bucket/object.
     */
    @Value("${minio.endpoint}")
    private String endpoint;

    // 文件保存到数据库的异步单例线程池
    private static final ExecutorService SAVE_TO_DB_EXECUTOR = Executors.newFixedThreadPool(10);

    /**
     * Runs once after injection. Any bucket that cannot be checked or created throws a
     * FileException, which aborts creation of this bean.
     */
    @PostConstruct
    private void init() {
        createBucket("videos");
        createBucket("images");
        createBucket(FileConstant.CHUNK_BUCKET);
    }

    /**
     * Checks for the bucket before creating it, so calling this again for an existing bucket is a
     * no-op. Any client error becomes a FileException, so the method returns true or throws and
     * never returns false.
     */
    @Override
    public Boolean createBucket(String bucketName) {
        try {
            boolean isExist = this.minioClient.bucketExists(BucketExistsArgs.builder().bucket(bucketName).build());
            if (!isExist) {
                this.minioClient.makeBucket(MakeBucketArgs.builder().bucket(bucketName).build());
            }
        } catch (Exception e) {
            throw new FileException("创建桶失败");
        }
        return true;
    }

    /**
     * Like createBucket, this method returns true or throws. Every failure the client reports is
     * wrapped in the same FileException.
     */
    @Override
    public Boolean deleteBucket(String bucketName) {
        try {
            this.minioClient.removeBucket(RemoveBucketArgs.builder().bucket(bucketName).build());
        } catch (Exception e) {
            throw new FileException("删除桶失败");
        }
        return true;
    }

    // 校验-可秒传-上传-同步保存数据库
    @Override
    public String uploadFile(MultipartFile file) {
        // Every exception in this block, including the type and validation errors, is logged and
        // rethrown as the single generic upload-failure FileException.
        try {
            InputStream inputStream = file.getInputStream();
            // 获取文件名
            String fileName = file.getOriginalFilename();
            // 获取文件的MD5值
            String fileMd5 = md5Of(inputStream);
            // 获取文件类型
            String fileType = this.detectFileType(file);

            // 判断文件是否存在
            String fileUrl = validateFileUtil.getExistedFileUrl(fileMd5);
            // When a record with this MD5 already exists, its stored URL is returned before
            // validation runs and before anything is uploaded.
            if (fileUrl != null) // 秒传
                return fileUrl;

            // 校验文件
            validateFileUtil.validateFile(new UploadFileDTO(file, fileType, fileMd5));

            // 上传文件到MinIO
            String bucket = generatePathUtil.getBucketName(fileType); // 桶名
            String objectName = generatePathUtil.getObjectName(fileName, fileMd5); // 文件对象名
            // A fresh stream is opened because md5Of has already read the first one to the end and
            // closed it. The known size with a part size of -1 lets the client choose the part
            // size.
            try (InputStream uploadStream = file.getInputStream()) {
                this.minioClient.putObject(PutObjectArgs.builder()
                        .bucket(bucket).object(objectName)
                        .stream(uploadStream, file.getSize(), -1).build()
                );
            }

            // 保存文件信息到数据库
            fileUrl = endpoint + "/" + bucket + "/" + objectName;
            // Example: endpoint E, bucket "images" and object O give "E/images/O", and this full
            // string is what gets stored and returned.
            saveFileToDB(fileName, fileUrl, file.getSize(), fileMd5, fileType, 1);

            return fileUrl;
        } catch (Exception e) {
            log.error("文件上传失败: {}", e.getMessage());
            throw new FileException("文件上传失败");
        }
    }

    // 完整文件上传-同步保存数据库-处理秒传
    @Override
    @Transactional(rollbackFor = Exception.class)
    public Long uploadFileAndGetFileId(UploadFileDTO uploadFileDTO) {
        // 参数校验
        validateFileUtil.validateFile(uploadFileDTO);
        // 校验文件MD5与实际内容一致
        String actualMd5;
        // The client-supplied MD5 is not trusted. The real content is hashed here, and a
        // case-insensitive mismatch rejects the request before any lookup or upload.
        try {
            actualMd5 = md5Of(uploadFileDTO.getFile().getInputStream());
        } catch (IOException e) {
            log.error("文件上传失败: {}", e.getMessage());
            throw new FileException("文件上传失败");
        }
        if (!actualMd5.equalsIgnoreCase(uploadFileDTO.getFileMd5())) {
            throw new FileException("文件MD5校验失败");
        }
        // 秒传
        Long fileId = validateFileUtil.getExistedFileId(uploadFileDTO.getFileMd5());
        // This lookup relies on the MD5 verified above, so an existing record is only reused for
        // identical content.
        if (fileId != null) // 秒传
            return fileId;

        // This route stores the bare object name as the file URL, not the endpoint-prefixed form
        // used by uploadFile. The transaction covers only the database insert; the putObject call
        // is outside it.
        try (InputStream uploadStream = uploadFileDTO.getFile().getInputStream()) {
            // 保存文件
            String fileName = uploadFileDTO.getFile().getOriginalFilename(); // 获取文件名
            String bucket = generatePathUtil.getBucketName(uploadFileDTO.getFileType()); // 确定桶名
            String objectName = generatePathUtil.getObjectName(fileName, uploadFileDTO.getFileMd5()); // 生成对象名
            this.minioClient.putObject(PutObjectArgs.builder() // 上传文件到MinIO
                    .bucket(bucket).object(objectName)
                    .stream(uploadStream, uploadFileDTO.getFile().getSize(), -1).build()
            );

            // 保存文件信息到数据库
            return saveFileToDB(fileName, objectName,
                    uploadFileDTO.getFile().getSize(), uploadFileDTO.getFileMd5(),
                    uploadFileDTO.getFileType(), 1
            );
        } catch (Exception e) {
            log.error("文件上传失败: {}", e.getMessage());
            throw new FileException("文件上传失败");
        }
    }

    /**
     * Builds the row with the current user's id and two separate now() calls for the timestamps,
     * then inserts it. The id returned is the one MyBatis-Plus writes back into the entity on a
     * successful save.
     */
    private Long saveFileToDB(String fileName, String fileUrl, Long fileSize, String fileMd5, String fileType, Integer fileStatus) {
        Long userId = UserContext.getUserId();
        LjFile ljFile = LjFile.builder()
                .fileName(fileName).fileUrl(fileUrl).fileSize(fileSize)
                .fileMd5(fileMd5).fileType(fileType).fileStatus(fileStatus).userId(userId)
                .createTime(LocalDateTime.now()).updateTime(LocalDateTime.now())
                .build();
        boolean saved = this.save(ljFile);
        // A false result from save is turned into an exception, so callers never receive a null id
        // from this method.
        if (!saved) // 数据库保存失败
            throw new FileException("文件记录保存失败");
        return ljFile.getId();
    }

    // 分片上传
    @Override
    public Boolean uploadChunk(UploadChunkDTO uploadDTO) {
        // 参数校验
        validateFileUtil.validateChunk(uploadDTO);
        // 判断文件是否存在
        Long fileId = validateFileUtil.getExistedFileId(uploadDTO.getFileMd5());
        // Both early returns report success without storing anything: the first when the whole
        // file already exists, the second when this chunk number is already in the Redis set,
        // which makes a retried chunk harmless.
        if (fileId != null) return true;
        // 判断分片是否已上传
        if (validateFileUtil.isChunkUploaded(uploadDTO.getFileMd5(), uploadDTO.getChunkNumber()))
            return true;

        // 上传文件到MinIO
        String objectName = generatePathUtil.getChunkObjectName(uploadDTO.getFileMd5(), uploadDTO.getChunkNumber());
        // 处理redis数据
        String key = FileConstant.CHUNK_PREFIX + uploadDTO.getFileMd5();
        // The chunk is stored under a name derived from the MD5 and the chunk number, so
        // completeUpload can rebuild the same names from the numbers alone.
        try (InputStream chunkStream = uploadDTO.getFile().getInputStream()) {
            this.minioClient.putObject(PutObjectArgs.builder()
                    .bucket(FileConstant.CHUNK_BUCKET).object(objectName).stream(
                            chunkStream,
                            uploadDTO.getFile().getSize(), -1
                    ).build());
            // The chunk number is recorded only after the put succeeds. Each chunk resets the
            // key's lifetime to one hour, so an upload with gaps longer than an hour loses its
            // progress record.
            redisUtil.sAdd(key, uploadDTO.getChunkNumber());
            redisUtil.expire(key, 1L, TimeUnit.HOURS);
            return true;
        } catch (Exception e) {
            // 回滚保存到minio的文件
            try {
                // Undoes the object and the set entry, so a failed chunk does not count as
                // uploaded. A failure during this cleanup is only logged, and the original error
                // is still thrown.
                this.minioClient.removeObject(RemoveObjectArgs.builder().bucket(FileConstant.CHUNK_BUCKET).object(objectName).build());
                redisUtil.sRemove(key, uploadDTO.getChunkNumber());
            } catch (Exception ex) {
                log.error("删除分片失败: {}", ex.getMessage(), ex);
            }

            log.error("分片上传失败: {}", e.getMessage());
            throw new FileException("分片上传失败");
        }
    }


    // 完成分片上传
    @Override
    @Transactional(rollbackFor = Exception.class)
    public Long completeUpload(CompleteUploadDTO completeUploadDTO) {
        // 判断是否上传完毕
        if (!validateFileUtil.areAllChunksUploaded(
                completeUploadDTO.getFileMd5(), completeUploadDTO.getTotalChunks()
        )) {
            // No merge is attempted unless ValidateFileUtil confirms that every one of totalChunks
            // chunks is recorded for this MD5.
            throw new FileException("存在未上传的分片");
        }

        // 合并分片
        // 创建最终对象和来源
        String bucket = generatePathUtil.getBucketName(completeUploadDTO.getFileType());
        String objectName = generatePathUtil.getObjectName(completeUploadDTO.getFileName(), completeUploadDTO.getFileMd5());
        try {
            List<ComposeSource> sources = new ArrayList<>();
            // Sources are built for the numbers 0 to totalChunks-1 in order, so chunk numbers must
            // start at zero. Example: with 3 chunks, the composed object is chunk 0, then chunk 1,
            // then chunk 2.
            for (int i = 0; i < completeUploadDTO.getTotalChunks(); i++) {
                String chunkObjectName = generatePathUtil.getChunkObjectName(completeUploadDTO.getFileMd5(), i);
                sources.add(ComposeSource.builder().bucket(FileConstant.CHUNK_BUCKET).object(chunkObjectName).build());
            }

            // 合并对象
            this.minioClient.composeObject(ComposeObjectArgs.builder().sources(sources).bucket(bucket).object(objectName).build());

            // 校验合并后文件的MD5
            String actualMd5 = md5Of(this.minioClient.getObject(
                    GetObjectArgs.builder().bucket(bucket).object(objectName).build()));
            // The composed object is downloaded and hashed. On a mismatch, both the merged object
            // and the chunks are removed; the FileException thrown here is caught below and
            // replaced by the generic merge failure.
            if (!actualMd5.equalsIgnoreCase(completeUploadDTO.getFileMd5())) {
                this.minioClient.removeObject(RemoveObjectArgs.builder().bucket(bucket).object(objectName).build());
                deleteChunks(completeUploadDTO.getFileMd5());
                throw new FileException("文件MD5校验失败");
            }

            // 保存到数据库
            long fileSize = this.minioClient.statObject(StatObjectArgs.builder().bucket(bucket).object(objectName).build()).size();
            // The size is read from storage because the DTO carries none. As on the other route,
            // the row stores the object name, but with status 3 where the whole-file routes pass
            // 1.
            Long fileId = saveFileToDB(completeUploadDTO.getFileName(), objectName, fileSize,
                    completeUploadDTO.getFileMd5(), completeUploadDTO.getFileType(), 3);

            // 删除分片
            deleteChunks(completeUploadDTO.getFileMd5());
            return fileId;
        } catch (Exception e) {
            // A failure after saveFileToDB, including one from deleteChunks, propagates as an
            // exception, so the transaction rolls back the inserted row.
            log.error("合并分片失败: {}", e.getMessage());
            throw new FileException("合并分片失败");
        }
    }


    /**
     * 删除分片
     *
     * @param fileMd5 文件MD5值，用于标识分片所属的文件
     */
    public void deleteChunks(String fileMd5) {
        try {
            // 列出所有对象-对象名以fileMd5开头的文件
            Iterable<Result<Item>> results = minioClient.listObjects(
                    ListObjectsArgs.builder().bucket(FileConstant.CHUNK_BUCKET).prefix(fileMd5 + "/").build());

            // 构造要删除的对象列表
            List<DeleteObject> objects = new ArrayList<>();
            // Each listed item is fetched with Result.get(), which throws if listing that entry
            // failed; that aborts the whole deletion. Only objects named with the MD5 followed by
            // "/" are matched.
            for (Result<Item> result : results) {
                Item item = result.get();
                log.info("要删除的分片文件：{}", item.objectName());
                objects.add(new DeleteObject(item.objectName()));
            }

            // 如果有对象需要删除，则执行删除操作
            if (!objects.isEmpty()) {
                // Errors for individual objects are logged but not thrown. The Redis key is
                // cleared even if some deletions failed.
                log.info("正在删除 {} 个分片文件", objects.size());
                Iterable<Result<DeleteError>> errorResults =
                        minioClient.removeObjects(RemoveObjectsArgs.builder()
                                .bucket(FileConstant.CHUNK_BUCKET)
                                .objects(objects)
                                .build());

                // 检查删除结果中是否有错误
                for (Result<DeleteError> errorResult : errorResults) {
                    DeleteError error = errorResult.get();
                    if (error != null) {
                        log.error("删除文件 {} 失败: {}", error.objectName(), error.message());
                    }
                }
                // 删除redis数据
                redisUtil.delete(FileConstant.CHUNK_PREFIX + fileMd5);
                log.info("分片删除完成");
            } else {
                // With no matching objects, the Redis key is left in place, to expire on its own.
                log.warn("未找到需要删除的分片文件，fileMd5={}", fileMd5);
            }
        } catch (Exception e) {
            log.error("删除分片失败: {}", e.getMessage(), e);
            throw new FileException("删除分片失败");
        }
    }

    // 计算输入流的MD5值
    private String md5Of(InputStream inputStream) throws IOException {
        // Closes the stream it is given after reading it fully, so callers must open a new stream
        // for any further read.
        try (InputStream in = inputStream) {
            return DigestUtils.md5DigestAsHex(in);
        }
    }

    // 判断文件类型
    private String detectFileType(MultipartFile file) throws Exception {
        // 检测文件类型
        String mimeType = file.getContentType();
        // Only the MIME type the client declared is used, not the bytes. Example: "image/png"
        // gives "image", "video/mp4" gives "video", "application/pdf" throws, and a missing type
        // throws IllegalArgumentException.
        if (mimeType == null || mimeType.isEmpty()) {
            throw new IllegalArgumentException("Could not determine file type");
        }

        // 如果是图片
        if (mimeType.startsWith("image/")) {
            return "image";
        }

        // 如果是视频
        if (mimeType.startsWith("video/")) {
            return "video";
        }

        // 其他类型的文件不支持
        throw new FileException("Unsupported file type: " + mimeType);
    }

    // 获取文件链接
    private String getObjectUrl(MinioClient minioClient, String bucket, String objectName) throws Exception {
        // 获取File的URL
            GetPresignedObjectUrlArgs args = GetPresignedObjectUrlArgs.builder()
                    .method(Method.GET)
                    .bucket(bucket)
                    .object(objectName)
                    .build();
            // The URL is signed for GET access to the object, using the client's default expiry.
            return minioClient.getPresignedObjectUrl(args);
    }
}
