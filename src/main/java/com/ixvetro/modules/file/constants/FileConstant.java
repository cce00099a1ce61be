/*
 * Shared constants for file uploads.
 */
package com.ixvetro.modules.file.constants;

public class FileConstant {
    /**
     * 1024 * 1024 * 10 = 10,485,760 bytes (10 MiB), held as a long.
     */
    public static final long MAX_UPLOAD_SIZE = 1024 * 1024 * 10L;

    public static final String CHUNK_BUCKET = "chunks";     // 文件分片临时存储桶
    public static final String CHUNK_PREFIX = "file:chunks:"; // 分片的键前缀
}
