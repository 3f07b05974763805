package com.crm.file.constant;

/** 文件模块常量 / 错误码 */
public interface FileConstants {

    /** 上传会话 key 前缀（拼 uploadId） */
    String UPLOAD_SESSION_KEY = "crm:file:upload:";
    /** 分片暂存前缀 */
    String CHUNK_PREFIX = "chunks/";

    /** 文件大小超限 */
    int CODE_FILE_SIZE_EXCEEDED = 62001;
    /** 文件类型不允许 */
    int CODE_FILE_TYPE_FORBIDDEN = 62002;
    /** 上传会话不存在 */
    int CODE_UPLOAD_SESSION_NOT_FOUND = 62003;
    /** 分片不完整 */
    int CODE_CHUNK_INCOMPLETE = 62004;
    /** 该文件不支持预览 */
    int CODE_PREVIEW_UNAVAILABLE = 62005;
    /** 分片大小配置非法 */
    int CODE_CHUNK_SIZE_MISCONFIGURED = 62006;

}
