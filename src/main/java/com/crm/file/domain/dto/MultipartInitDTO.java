/*
 * Reply to multipart init, giving the session id, how to split the file, and which chunk numbers
 * to skip.
 */
package com.crm.file.domain.dto;

import java.util.List;

import lombok.Data;

/** 分片上传 init 结果，断点续传时携带已上传序号供跳过 */
@Data
public class MultipartInitDTO {

    private String uploadId;
    /** 服务端下发的分片大小（字节），客户端按此分割；末片可小于该值 */
    private long chunkSize;
    private int totalChunks;
    /** 已上传分片序号列表（1 起） */
    private List<Integer> uploadedChunks;

}
