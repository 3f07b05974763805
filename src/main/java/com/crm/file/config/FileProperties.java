/*
 * Binds the settings under the crm.file prefix into one Spring bean, with nested groups for the
 * MinIO connection and for preview links. The defaults below apply when a key is missing: 5 MB
 * chunks, a 10 MB direct-upload limit, a 1 GB maximum, a 24-hour session TTL, cleanup daily at
 * 03:00 and an extension blacklist.
 */
package com.crm.file.config;

import java.time.Duration;
import java.util.List;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;
import org.springframework.util.unit.DataSize;

@Data
@Component
@ConfigurationProperties(prefix = "crm.file")
public class FileProperties {

    /**
     * The nested objects are created up front, so getMinio() and getPreview() return an object
     * even when their keys are absent.
     */
    private Minio minio = new Minio();
    private Preview preview = new Preview();

    /** 分片大小，默认 5MB */
    private DataSize chunkSize = DataSize.ofMegabytes(5);
    /** 直传阈值 */
    private DataSize directUploadLimit = DataSize.ofMegabytes(10);
    /** 最大文件大小 */
    private DataSize maxFileSize = DataSize.ofGigabytes(1);
    /** 上传会话 TTL */
    private Duration uploadSessionTtl = Duration.ofHours(24);
    /** 过期清理 cron */
    private String cleanupCron = "0 0 3 * * ?";
    /** 文件扩展名黑名单 */
    private List<String> extBlacklist = List.of("exe", "dll", "bat", "cmd", "sh", "ps1",
            "jsp", "jspx", "php", "asp", "aspx");

    @Data
    public static class Minio {
        private String endpoint;
        private String accessKey;
        private String secretKey;
        private String bucket = "crm";
    }

    @Data
    public static class Preview {
        private String kkfileviewUrl;
        private Duration presignTtl = Duration.ofMinutes(10);
    }
}
