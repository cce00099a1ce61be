/*
 * Integration tests that start the full Spring context and call the FileServiceImpl bean directly,
 * so they run against whatever storage and Redis the configuration points to. The upload test
 * sends chunk number 0 of a two-chunk file built from an in-memory payload. The second test calls
 * deleteChunks with the same MD5 value. Neither test asserts anything, so each passes as long as
 * the service call throws nothing.
 */
package com.ixvetro;

import com.ixvetro.common.utils.RedisUtil;
import com.ixvetro.modules.file.dto.CompleteUploadDTO;
import com.ixvetro.modules.file.dto.UploadChunkDTO;
import com.ixvetro.modules.file.service.impl.FileServiceImpl;
import com.ixvetro.modules.file.utils.GeneratePathUtil;
import com.ixvetro.modules.file.utils.ValidateFileUtil;

import io.minio.MinioClient;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.mock.web.MockMultipartFile;

@SpringBootTest
public class FileServiceTests {

    @Autowired
    private FileServiceImpl fileService;
    
    @Autowired
    private MinioClient minioClient;
    
    @Autowired
    private RedisUtil redisUtil;
    
    @Autowired
    private ValidateFileUtil validateFileUtil;
    
    @Autowired
    private GeneratePathUtil generatePathUtil;
    
    private static final String TEST_FILE_NAME = "test.jpg";
    private static final String TEST_FILE_MD5 = "test_md5";
    private static final String TEST_FILE_CONTENT = "test_content";
    /**
     * The upload test sends only chunk number 0 of these two.
     */
    private static final int TOTAL_CHUNKS = 2;
    
    @Test
    public void testUploadChunk_NormalCase() throws Exception {
        // The form field is "file", the original name is test.jpg, the content type is "image",
        // and the body is the 12 bytes of "test_content".
        MockMultipartFile file = new MockMultipartFile(
            "file", TEST_FILE_NAME, "image", TEST_FILE_CONTENT.getBytes()
        );
        UploadChunkDTO uploadChunkDTO = UploadChunkDTO.builder().build();
        uploadChunkDTO.setFile(file);
        uploadChunkDTO.setFileMd5(TEST_FILE_MD5);
        uploadChunkDTO.setChunkNumber(0);
        uploadChunkDTO.setTotalChunks(TOTAL_CHUNKS);
        uploadChunkDTO.setFileType("image");
        uploadChunkDTO.setFileName(TEST_FILE_NAME);

        fileService.uploadChunk(uploadChunkDTO);
    }

    @Test
    public void testCompleteUpload_Success() throws Exception {
        CompleteUploadDTO completeUploadDTO = CompleteUploadDTO.builder().build();
        completeUploadDTO.setFileMd5(TEST_FILE_MD5);
        completeUploadDTO.setTotalChunks(TOTAL_CHUNKS);
        completeUploadDTO.setFileType("image");
        completeUploadDTO.setFileName(TEST_FILE_NAME);

        // Uses TEST_FILE_MD5, the same value the upload test sends, so both tests address the
        // chunks of one file.
        fileService.deleteChunks(TEST_FILE_MD5);
    }

}
