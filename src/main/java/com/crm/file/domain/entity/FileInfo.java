/*
 * Entity holding the metadata of one stored attachment, mapped to the same table crm_file_info by
 * both JPA/Hibernate and MyBatis-Plus. JPA defines the columns, their database comments and an
 * index on biz_domain. Each row records the upload's original name, the objectKey that locates the
 * object in storage, the size in bytes, the MIME type, the business domain declared by the caller
 * and a hash column. Lombok generates the accessors and toString, and equals/hashCode that also
 * include the superclass state (callSuper = true).
 */
package com.crm.file.domain.entity;

import com.baomidou.mybatisplus.annotation.TableName;
import com.crm.base.domain.entity.BaseEntity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Index;
import jakarta.persistence.Table;

import java.io.Serial;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.hibernate.annotations.Comment;

/**
 * 附件元数据实体（对应表 crm_file_info）
 * <p>与 MinIO 对象一一对应：objectKey 指向桶内对象路径。bizDomain 为业务域字符串，
 * 上传时由调用方声明。
 */
@TableName("crm_file_info")
@Entity
@Table(name = "crm_file_info", indexes = @Index(name = "idx_biz_domain", columnList = "biz_domain"))
@Getter
@Setter
@ToString
@EqualsAndHashCode(callSuper = true)
public class FileInfo extends BaseEntity {

    /**
     * Explicit serialization version, so the stream identity does not come from the
     * compiler-computed default, which changes whenever fields are added or removed.
     */
    @Serial
    private static final long serialVersionUID = 1L;

    /** 原始文件名（上传时的名字，用于展示/下载时回显） */
    @Comment("原始文件名（上传时的文件名，下载/预览时回显）")
    @Column(name = "original_name", columnDefinition = "varchar(255) comment '原始文件名'")
    private String originalName;

    /** MinIO 对象路径，格式 {bizDomain}/{yyyy}/{MM}/{fileId}.{扩展名}。
     *  存储内部路径，不直接对外暴露。*/
    @Comment("MinIO 对象路径，格式 {业务域}/{yyyy}/{MM}/{fileId}.{扩展名}，属存储内部细节不对外暴露")
    @Column(name = "object_key", columnDefinition = "varchar(500) comment 'MinIO对象路径'")
    private String objectKey;

    /** 文件大小（字节） */
    @Comment("文件大小（字节）")
    @Column(name = "file_size", columnDefinition = "bigint comment '文件大小(字节)'")
    private Long fileSize;

    /** MIME 类型 */
    @Comment("MIME 类型")
    @Column(name = "content_type", columnDefinition = "varchar(255) comment 'MIME类型'")
    private String contentType;

    /** 业务域（如 contract/customer），上传时由调用方声明 */
    @Comment("业务域（如 contract、customer），上传时由调用方声明")
    @Column(name = "biz_domain", columnDefinition = "varchar(64) comment '业务域'")
    private String bizDomain;

    /** 整文件 hash（秒传占位字段，一期不写入） */
    @Comment("整文件 hash（秒传占位字段，一期不写入）")
    @Column(name = "file_hash", columnDefinition = "varchar(64) comment '整文件hash(秒传占位)'")
    private String fileHash;

}
