package com.crm.file.domain.dto;

import java.io.InputStream;

import lombok.Builder;
import lombok.Getter;

/** 下载结果 */
@Getter
@Builder
public class FileDownloadDTO {

    /** 文件内容流；调用方负责关闭 */
    private final InputStream content;
    /** 下载展示用原始文件名 */
    private final String originalName;
    /** 内容类型 */
    private final String contentType;
    /** 文件字节数 */
    private final Long size;

}
