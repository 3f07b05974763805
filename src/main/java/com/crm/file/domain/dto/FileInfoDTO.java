/*
 * Builds the outward view of a stored file from a FileInfo row, copying only the fields clients
 * need and leaving out the storage object key.
 */
package com.crm.file.domain.dto;

import com.crm.file.domain.entity.FileInfo;

import lombok.Data;

/** 文件信息（对外视图，不含 objectKey） */
@Data
public class FileInfoDTO {

    /** 文件 id（字符串，避免前端精度丢失） */
    private String fileId;
    private String originalName;
    private Long fileSize;
    private String contentType;
    private String bizDomain;

    public static FileInfoDTO from(FileInfo fileInfo) {
        FileInfoDTO dto = new FileInfoDTO();
        // String.valueOf turns a null id into the text "null" rather than throwing.
        dto.setFileId(String.valueOf(fileInfo.getId()));
        dto.setOriginalName(fileInfo.getOriginalName());
        dto.setFileSize(fileInfo.getFileSize());
        dto.setContentType(fileInfo.getContentType());
        dto.setBizDomain(fileInfo.getBizDomain());
        return dto;
    }
}
