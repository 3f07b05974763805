/*
 * Builds the shared MinioClient from FileProperties and, at startup, checks that the configured
 * bucket exists, creating it if it does not. The client bean is injected into the runner, so the
 * client exists before the check runs.
 */
package com.crm.file.config;

import io.minio.BucketExistsArgs;
import io.minio.MakeBucketArgs;
import io.minio.MinioClient;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.ApplicationRunner;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Slf4j
@Configuration
@RequiredArgsConstructor
public class MinioConfig {

    private final FileProperties fileProperties;

    @Bean
    public MinioClient minioClient() {
        FileProperties.Minio minio = fileProperties.getMinio();
        // Endpoint and credentials are read once, when the bean is created, so later changes to
        // the properties do not reach this client.
        return MinioClient.builder()
                .endpoint(minio.getEndpoint())
                .credentials(minio.getAccessKey(), minio.getSecretKey())
                .build();
    }

    /**
     * 启动时确保 bucket 存在
     */
    @Bean
    public ApplicationRunner minioBucketInitializer(MinioClient minioClient) {
        // As an ApplicationRunner, this runs once after the application context has started.
        return args -> {
            String bucket = fileProperties.getMinio().getBucket();
            try {
                boolean exists = minioClient.bucketExists(
                        BucketExistsArgs.builder().bucket(bucket).build());
                if (!exists) {
                    minioClient.makeBucket(MakeBucketArgs.builder().bucket(bucket).build());
                    log.info("MinIO bucket [{}] 不存在，已自动创建", bucket);
                }
            } catch (Exception e) {
                // Failures are only logged, so startup goes on even if MinIO is unreachable, and
                // file operations may fail later.
                log.warn("MinIO bucket [{}] 初始化失败，文件功能可能不可用：{}", bucket, e.getMessage());
            }
        };
    }
}
