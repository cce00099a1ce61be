CREATE TABLE IF NOT EXISTS `user` (
    `id`          BIGINT       NOT NULL AUTO_INCREMENT,
    `username`    VARCHAR(64)  NOT NULL,
    `password`    VARCHAR(100) NOT NULL,
    `phone`       VARCHAR(20)  NULL,
    `email`       VARCHAR(128) NULL,
    `student_id`  VARCHAR(20)  NULL,
    `avatar`      VARCHAR(255) NULL,
    `create_time` DATETIME     NULL,
    `update_time` DATETIME     NULL,
    PRIMARY KEY (`id`)
) DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS `post` (
    `id`          BIGINT       NOT NULL AUTO_INCREMENT,
    `user_id`     BIGINT       NOT NULL,
    `title`       VARCHAR(255) NOT NULL,
    `content`     TEXT         NOT NULL,
    `image`       VARCHAR(255) NULL,
    `category_id` BIGINT       NULL,
    `status`      TINYINT      NOT NULL DEFAULT 0,
    `liked`       BIGINT       NOT NULL DEFAULT 0,
    `create_time` DATETIME     NULL,
    `update_time` DATETIME     NULL,
    PRIMARY KEY (`id`)
) DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS `comment` (
    `id`                BIGINT        NOT NULL AUTO_INCREMENT,
    `content`           VARCHAR(1000) NOT NULL,
    `post_id`           BIGINT        NOT NULL,
    `user_id`           BIGINT        NOT NULL,
    `parent_comment_id` BIGINT        NOT NULL DEFAULT 0,
    `top_id`            BIGINT        NOT NULL DEFAULT 0,
    `like_count`        BIGINT        NOT NULL DEFAULT 0,
    `reply_count`       BIGINT        NOT NULL DEFAULT 0,
    `create_time`       DATETIME      NULL,
    `update_time`       DATETIME      NULL,
    PRIMARY KEY (`id`)
) DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS `follow` (
    `id`             BIGINT   NOT NULL AUTO_INCREMENT,
    `user_id`        BIGINT   NOT NULL,
    `follow_user_id` BIGINT   NOT NULL,
    `create_time`    DATETIME NULL,
    PRIMARY KEY (`id`)
) DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS `message` (
    `id`            BIGINT        NOT NULL AUTO_INCREMENT,
    `message_type`  TINYINT       NULL,
    `content`       VARCHAR(1000) NULL,
    `sender_id`     BIGINT        NULL,
    `receiver_id`   BIGINT        NULL,
    `sender_name`   VARCHAR(64)   NULL,
    `sender_avatar` VARCHAR(255)  NULL,
    `create_time`   DATETIME      NULL,
    PRIMARY KEY (`id`)
) DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS `lj_file` (
    `id`          BIGINT       NOT NULL AUTO_INCREMENT,
    `file_name`   VARCHAR(255) NULL,
    `file_url`    VARCHAR(512) NULL,
    `file_size`   BIGINT       NULL,
    `file_md5`    VARCHAR(32)  NOT NULL,
    `file_type`   VARCHAR(16)  NULL,
    `file_status` TINYINT      NULL,
    `user_id`     BIGINT       NULL,
    `create_time` DATETIME     NULL,
    `update_time` DATETIME     NULL,
    PRIMARY KEY (`id`)
) DEFAULT CHARSET = utf8mb4;
