package com.crm.file.api;

import com.crm.file.domain.dto.FileDownloadDTO;
import com.crm.file.domain.dto.FileInfoDTO;
import com.crm.file.domain.dto.MultipartInitDTO;

import java.io.InputStream;

/**
 * 文件服务对外 API
 */
public interface FileApi {

    /**
     * 上传文件
     *
     * @param content     文件内容（字节流）
     * @param size        文件大小
     * @param fileName    原始文件名
     * @param contentType MIME 类型 (如 "image/jpeg")
     * @param bizDomain   业务域（如 "contract" / "customer"）
     * @return 文件信息
     */
    FileInfoDTO upload(InputStream content, long size, String fileName, String contentType, String bizDomain);

    /**
     * 上传文件（字节数组）
     */
    FileInfoDTO upload(byte[] content, String fileName, String contentType, String bizDomain);

    /**
     * 小文件直传
     */
    FileInfoDTO uploadDirect(InputStream content, long size, String fileName, String contentType, String bizDomain);

    /**
     * 获取文件信息
     */
    FileInfoDTO getInfo(String fileId);

    /**
     * 下载文件
     */
    FileDownloadDTO download(String fileId);

    /**
     * 删除文件
     */
    void delete(String fileId);

    /**
     * 获取文件预览 URL
     */
    String getPreviewUrl(String fileId);

    // ---- 分片上传 ----

    /**
     * 初始化分片上传
     *
     * @param fileName  原始文件名
     * @param totalSize 文件总大小
     * @param bizDomain 业务域（如 "contract" / "customer"）
     * @param uploadId  断点续传时为已有上传的 uploadId；新上传传 null
     */
    MultipartInitDTO initMultipart(String fileName, long totalSize, String bizDomain, String uploadId);

    /**
     * 上传分片
     */
    void uploadChunk(String uploadId, int chunkNo, InputStream content, long size);

    /**
     * 完成分片上传，合并为完整文件
     */
    FileInfoDTO completeMultipart(String uploadId);
}
