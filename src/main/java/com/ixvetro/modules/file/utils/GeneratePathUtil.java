/*
 * Builds storage names for uploaded files: a bucket picked by file type, per-chunk object names
 * grouped under the file's MD5, and a final object name laid out by today's date.
 */
package com.ixvetro.modules.file.utils;

import com.ixvetro.common.exception.FileException;

import java.time.LocalDate;

import org.springframework.stereotype.Component;

@Component
public class GeneratePathUtil {
    /**
     * 根据文件类型，获取桶名
     * @param fileType 文件类型
     * @return 桶名
     */
    public String getBucketName(String fileType) {
        // Only "image" and "video" map to a bucket; any other type throws FileException, and a
        // null fileType throws NullPointerException from the switch.
        return switch (fileType) {
            case "image" -> "images";
            case "video" -> "videos";
            default -> throw new FileException("无效的文件类型");
        };
    }
    /**
     * 生成分片对象名
     * @param fileMd5 文件MD5
     * @param chunkNumber 分片编号
     * @return 分片对象名
     */
    public String getChunkObjectName(String fileMd5, int chunkNumber) {
        // For example, MD5 "abc" with chunk 3 gives "abc/chunk_3"; numbers are not zero-padded, so
        // "chunk_10" sorts before "chunk_2" as text.
        return String.format("%s/chunk_%d", fileMd5, chunkNumber);
    }

    /**
     * 生成带日期结构的对象名: {年}/{月}/{日}/{md5}{扩展名}
     */
    public String getObjectName(String fileName, String fileMd5) {
        // 获取原始扩展名
        String extension = fileName.contains(".") ?
                fileName.substring(fileName.lastIndexOf(".")) : "";

        // 获取当前日期（按服务器时区）
        LocalDate now = LocalDate.now();

        // 构建存储路径
        return String.format("%d/%02d/%02d/%s%s",
                now.getYear(),
                now.getMonthValue(),
                now.getDayOfMonth(),
                fileMd5,
                extension);
    }
}
