/*
 * Tests the file module in three parts: single-file uploads through the post cover and avatar
 * endpoints, direct service calls for avatars and chunked video uploads, and the rules of
 * ValidateFileUtil. Results are checked in three places: LjFile rows found by MD5, objects read
 * back from MinIO buckets, and the Redis set that records which chunk numbers have arrived. Stored
 * objects are named by today's date path plus the MD5 and the extension, and datePath rebuilds
 * that prefix for the expected names. Tests that call services directly put the user into
 * UserContext first, and clearUser removes it after each test.
 */
package com.ixvetro;

import com.baomidou.mybatisplus.core.toolkit.Wrappers;
import com.ixvetro.common.domain.UserDTO;
import com.ixvetro.common.exception.FileException;
import com.ixvetro.common.exception.UserException;
import com.ixvetro.common.utils.RedisUtil;
import com.ixvetro.common.utils.UserContext;
import com.ixvetro.modules.file.dto.CompleteUploadDTO;
import com.ixvetro.modules.file.dto.UploadChunkDTO;
import com.ixvetro.modules.file.dto.UploadFileDTO;
import com.ixvetro.modules.file.entity.LjFile;
import com.ixvetro.modules.file.mapper.LjFileMapper;
import com.ixvetro.modules.file.service.FileService;
import com.ixvetro.modules.file.utils.ValidateFileUtil;
import com.ixvetro.modules.user.mapper.UserMapper;
import com.ixvetro.modules.user.service.UserInfoService;

import io.minio.GetObjectArgs;
import io.minio.ListObjectsArgs;
import io.minio.MinioClient;
import io.minio.StatObjectArgs;

import java.io.InputStream;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.util.DigestUtils;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;

class FileTests extends ApiTestSupport {

    /**
     * Chunk size for the chunked tests. A file of FIVE_MIB plus a few bytes splits into one full
     * chunk and one short last chunk, so a total of 2.
     */
    private static final int FIVE_MIB = 5 * 1024 * 1024;

    @Autowired
    private FileService fileService;

    @Autowired
    private UserInfoService userInfoService;

    @Autowired
    private ValidateFileUtil validateFileUtil;

    @Autowired
    private LjFileMapper ljFileMapper;

    @Autowired
    private UserMapper userMapper;

    @Autowired
    private MinioClient minioClient;

    @Autowired
    private RedisUtil redisUtil;

    @AfterEach
    void clearUser() {
        // Runs after each test so that a user set through UserContext.setUser does not reach the
        // next test.
        UserContext.removeUser();
    }

    private static byte[] randomBytes(int size) {
        byte[] bytes = new byte[size];
        // Random content gives each test its own MD5, so rows and objects from earlier tests or
        // runs never match.
        ThreadLocalRandom.current().nextBytes(bytes);
        return bytes;
    }

    private static String md5(byte[] bytes) {
        return DigestUtils.md5DigestAsHex(bytes);
    }

    private LjFile row(String md5) {
        // Looks up the file row by MD5; selectOne gives null when there is none, which the
        // mismatch test relies on.
        return ljFileMapper.selectOne(Wrappers.<LjFile>lambdaQuery().eq(LjFile::getFileMd5, md5));
    }

    private String datePath() {
        LocalDate now = LocalDate.now();
        // Builds the zero-padded year/month/day path with a trailing slash, matching the prefix of
        // the stored object names.
        return String.format("%d/%02d/%02d/", now.getYear(), now.getMonthValue(), now.getDayOfMonth());
    }

    private byte[] object(String bucket, String objectName) throws Exception {
        // Reads the whole object into memory; try-with-resources closes the MinIO stream even when
        // the read fails.
        try (InputStream in = minioClient.getObject(GetObjectArgs.builder().bucket(bucket).object(objectName).build())) {
            return in.readAllBytes();
        }
    }

    @Test
    void coverAndAvatarUploadOnceForTheSameBytes() throws Exception {
        UserDTO user = register();
        byte[] bytes = randomBytes(2048);
        String md5 = md5(bytes);
        MockMultipartFile file = new MockMultipartFile("file", "cover.png", "image/png", bytes);

        // The endpoint returns the public URL of the stored image in data.
        String url = call(multipart("/post/cover").file(file), user.getAccessToken(), null).getString("data");
        assertThat(url).isEqualTo("http://127.0.0.1:9000/images/" + datePath() + md5 + ".png");
        // The object in the images bucket holds exactly the uploaded bytes.
        assertThat(object("images", datePath() + md5 + ".png")).isEqualTo(bytes);
        LjFile saved = row(md5);
        assertThat(saved.getFileStatus()).isEqualTo(1);
        assertThat(saved.getUserId()).isEqualTo(user.getUserId());

        // The same bytes sent through the avatar endpoint return the same URL and add no second
        // row, so the count by MD5 stays at 1.
        assertThat(call(multipart("/user/info/avatar").file(file), user.getAccessToken(), null).getString("data")).isEqualTo(url);
        assertThat(ljFileMapper.selectCount(Wrappers.<LjFile>lambdaQuery().eq(LjFile::getFileMd5, md5))).isEqualTo(1L);

        MockMultipartFile video = new MockMultipartFile("file", "clip.mp4", "video/mp4", randomBytes(1024));
        // A video content type lands in the videos bucket, even on the cover endpoint.
        assertThat(call(multipart("/post/cover").file(video), user.getAccessToken(), null).getString("data"))
                .startsWith("http://127.0.0.1:9000/videos/");

        MockMultipartFile text = new MockMultipartFile("file", "notes.txt", "text/plain", randomBytes(16));
        // A text file is refused with the upload failure message instead of being stored.
        assertThat(call(multipart("/post/cover").file(text), user.getAccessToken(), null).getString("msg")).isEqualTo("文件上传失败");
    }

    @Test
    void updateAvatarStoresTheFileAndSetsTheObjectName() throws Exception {
        UserDTO user = register();
        // The service calls below read the user from UserContext, not from a token.
        UserContext.setUser(user);
        byte[] bytes = randomBytes(1024);
        String md5 = md5(bytes);
        MockMultipartFile file = new MockMultipartFile("file", "me.jpg", "image/jpeg", bytes);

        userInfoService.updateAvatar(new UploadFileDTO(file, "image", md5));
        // The avatar column holds the object name without host or bucket, unlike the URL the
        // endpoint returns.
        assertThat(userMapper.selectById(user.getUserId()).getAvatar()).isEqualTo(datePath() + md5 + ".jpg");
        assertThat(object("images", datePath() + md5 + ".jpg")).isEqualTo(bytes);
        Long id = row(md5).getId();
        // Uploading the same bytes again returns the existing row id rather than creating a new
        // row.
        assertThat(fileService.uploadFileAndGetFileId(new UploadFileDTO(file, "image", md5))).isEqualTo(id);

        // The MD5 of a single zero byte differs from the file's MD5, so the check fails; through
        // updateAvatar the same bad MD5 surfaces as a UserException.
        assertThatThrownBy(() -> fileService.uploadFileAndGetFileId(new UploadFileDTO(file, "image", md5(new byte[1]))))
                .isInstanceOf(FileException.class).hasMessage("文件MD5校验失败");
        assertThatThrownBy(() -> userInfoService.updateAvatar(new UploadFileDTO(file, "image", md5(new byte[1]))))
                .isInstanceOf(UserException.class);
    }

    private UploadChunkDTO chunk(byte[] whole, String md5, int number, int total, int chunkSize) {
        // Takes the slice from number*chunkSize up to the smaller of the file length and
        // (number+1)*chunkSize. For a file of FIVE_MIB + 4096 bytes, chunk 0 is the first 5242880
        // bytes and chunk 1 the last 4096.
        byte[] part = Arrays.copyOfRange(whole, number * chunkSize, Math.min(whole.length, (number + 1) * chunkSize));
        return UploadChunkDTO.builder().file(new MockMultipartFile("file", "part", "application/octet-stream", part))
                .fileMd5(md5).chunkNumber(number).totalChunks(total).fileType("video").fileName("movie.mp4").build();
    }

    private CompleteUploadDTO complete(String md5, int total) {
        return CompleteUploadDTO.builder().fileMd5(md5).totalChunks(total).fileType("video").fileName("movie.mp4").build();
    }

    private boolean chunksLeft(String md5) {
        // True while any object is left under the md5/ prefix in the chunks bucket.
        return minioClient.listObjects(ListObjectsArgs.builder().bucket("chunks").prefix(md5 + "/").build()).iterator().hasNext();
    }

    @Test
    void chunkedUploadComposesTheFile() throws Exception {
        UserDTO user = register();
        UserContext.setUser(user);
        byte[] whole = randomBytes(FIVE_MIB + 4096);
        String md5 = md5(whole);

        // With only chunk 0 of 2 uploaded, completeUpload refuses because a chunk is missing.
        assertThat(fileService.uploadChunk(chunk(whole, md5, 0, 2, FIVE_MIB))).isTrue();
        assertThatThrownBy(() -> fileService.completeUpload(complete(md5, 2)))
                .isInstanceOf(FileException.class).hasMessage("存在未上传的分片");
        assertThat(fileService.uploadChunk(chunk(whole, md5, 1, 2, FIVE_MIB))).isTrue();
        // The set file:chunks:{md5} records each uploaded chunk number, here 0 and 1.
        assertThat(redisUtil.sGet("file:chunks:" + md5)).containsExactlyInAnyOrder(0, 1);
        // The set expires in about an hour; the range allows for rounding and for time spent in
        // the test.
        assertThat(redisUtil.getExpire("file:chunks:" + md5, TimeUnit.MINUTES)).isBetween(58L, 60L);

        // Completing merges the chunks into one object in the videos bucket and returns the new
        // row's id.
        Long id = fileService.completeUpload(complete(md5, 2));
        LjFile saved = ljFileMapper.selectById(id);
        assertThat(saved.getFileStatus()).isEqualTo(3);
        // The recorded size is the whole file, 5242880 + 4096 bytes, not one chunk's size.
        assertThat(saved.getFileSize()).isEqualTo(whole.length);
        // The merged object hashes to the uploaded MD5, which shows the chunks were joined in
        // order.
        assertThat(md5(object("videos", saved.getFileUrl()))).isEqualTo(md5);
        // After a successful merge both the chunk objects and the Redis set are gone.
        assertThat(chunksLeft(md5)).isFalse();
        assertThat(redisUtil.hasKey("file:chunks:" + md5)).isFalse();
    }

    @Test
    void mismatchedMd5RemovesTheMergedFileAndTheChunks() throws Exception {
        byte[] whole = randomBytes(FIVE_MIB + 10);
        // The claimed MD5 is taken from other random bytes, so the merged content cannot match it.
        String claimed = md5(randomBytes(8));

        fileService.uploadChunk(chunk(whole, claimed, 0, 2, FIVE_MIB));
        fileService.uploadChunk(chunk(whole, claimed, 1, 2, FIVE_MIB));
        assertThatThrownBy(() -> fileService.completeUpload(complete(claimed, 2))).isInstanceOf(FileException.class);

        // statObject throws for an absent object, which shows the merged file was deleted after
        // the failed check.
        assertThatThrownBy(() -> minioClient.statObject(StatObjectArgs.builder().bucket("videos")
                .object(datePath() + claimed + ".mp4").build())).isInstanceOf(Exception.class);
        assertThat(chunksLeft(claimed)).isFalse();
        assertThat(redisUtil.hasKey("file:chunks:" + claimed)).isFalse();
        // No file row is left for the claimed MD5 either.
        assertThat(row(claimed)).isNull();
    }

    @Test
    void validationRules() {
        MockMultipartFile empty = new MockMultipartFile("file", new byte[0]);
        MockMultipartFile some = new MockMultipartFile("file", new byte[]{1});
        String md5 = md5(new byte[]{1});
        // Each builder breaks exactly one rule, and the expected message shows which check caught
        // it.
        assertChunkRejected(UploadChunkDTO.builder().file(empty).fileMd5(md5).chunkNumber(0).totalChunks(1), "分片数据不能为空");
        assertChunkRejected(UploadChunkDTO.builder().file(some).fileMd5(" ").chunkNumber(0).totalChunks(1), "文件MD5缺失");
        assertChunkRejected(UploadChunkDTO.builder().file(some).fileMd5(md5).chunkNumber(-1).totalChunks(1), "分片编号不能为负数");
        assertChunkRejected(UploadChunkDTO.builder().file(some).fileMd5(md5).chunkNumber(0).totalChunks(0), "总分片数必须大于0");
        // Chunk numbers run from 0 to total minus 1, so number 2 of 2 is out of range.
        assertChunkRejected(UploadChunkDTO.builder().file(some).fileMd5(md5).chunkNumber(2).totalChunks(2), "分片序号不能大于分片总数");

        assertFileRejected(new UploadFileDTO(empty, "image", md5), "文件不能为空");
        assertFileRejected(new UploadFileDTO(some, "image", null), "文件MD5缺失");
        assertFileRejected(new UploadFileDTO(some, "audio", md5), "不支持的文件类型");
        MockMultipartFile large = new MockMultipartFile("file", new byte[10 * 1024 * 1024 + 1]);
        // The video limit is inclusive: 10 MiB plus one byte is refused, while exactly 10 MiB
        // passes on the next line without throwing.
        assertFileRejected(new UploadFileDTO(large, "video", md5), "上传文件大小过大");
        validateFileUtil.validateFile(new UploadFileDTO(new MockMultipartFile("file", new byte[10 * 1024 * 1024]), "video", md5));
    }

    private void assertChunkRejected(UploadChunkDTO.UploadChunkDTOBuilder builder, String message) {
        // The builder is passed in and built inside the assertion, so each case needs only the
        // fields it changes.
        assertThatThrownBy(() -> validateFileUtil.validateChunk(builder.build())).isInstanceOf(FileException.class).hasMessage(message);
    }

    private void assertFileRejected(UploadFileDTO dto, String message) {
        assertThatThrownBy(() -> validateFileUtil.validateFile(dto)).isInstanceOf(FileException.class).hasMessage(message);
    }
}
