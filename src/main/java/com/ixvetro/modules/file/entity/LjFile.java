/*
 * Row for one stored file: its name, location, size, MD5, media type, upload status, owning user
 * and timestamps. Lombok adds a builder and both constructors.
 */
package com.ixvetro.modules.file.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;

import java.time.LocalDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 文件表
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class LjFile {

    /**
     * The database assigns the id on insert, and MyBatis-Plus writes it back into this field.
     */
    @TableId(type = IdType.AUTO)
    private Long id;

    private String fileName;

    // 文件url或对象名
    private String fileUrl;

    private Long fileSize;

    private String fileMd5;

    // image 或 video
    private String fileType;

    // 1-直接上传，3-分片合并
    private Integer fileStatus;

    private Long userId;

    private LocalDateTime createTime;

    private LocalDateTime updateTime;
}
