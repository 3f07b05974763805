/*
 * State of one chunked upload: its file name and size, how it is split into chunks, business
 * domain and creator.
 */
package com.crm.file.domain.dto;

import lombok.Data;

/** 分片上传会话 */
@Data
public class UploadSession {

    private String uploadId;
    private String originalName;
    private long totalSize;
    private int totalChunks;
    private long chunkSize;
    private String bizDomain;
    private String creatorId;

}
