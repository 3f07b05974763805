/*
 * Removes upload chunk objects stored under the chunk prefix in the configured MinIO bucket once
 * they are older than the upload session TTL. The scheduled entry point calls the cleanup and
 * reduces any failure to a log entry. The cleanup first scans and collects every expired object
 * name. Only then does it delete them in one batch request and count the per-object errors. It
 * returns the number of objects not reported as failed.
 */
package com.crm.file.task;

import com.crm.file.config.FileProperties;
import com.crm.file.constant.FileConstants;

import io.minio.ListObjectsArgs;
import io.minio.MinioClient;
import io.minio.RemoveObjectsArgs;
import io.minio.Result;
import io.minio.messages.DeleteError;
import io.minio.messages.DeleteObject;
import io.minio.messages.Item;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Slf4j
@Component
@RequiredArgsConstructor
public class OrphanChunkCleanupTask {

    private final MinioClient minioClient;
    private final FileProperties fileProperties;

    /**
     * Spring cron fields start with seconds, so the default fires at 03:00:00 every day.
     */
    @Scheduled(cron = "${crm.file.cleanup-cron:0 0 3 * * ?}")
    public void scheduledClean() {
        try {
            int deleted = cleanOrphanChunks();
            log.info("孤儿临时分片清理完成，删除 {} 个对象", deleted);
        }
        catch (Exception e) {
            log.error("孤儿临时分片清理失败", e);
        }
    }

    public int cleanOrphanChunks() {
        // With a 24h TTL and a run at 10:00, objects last modified before 10:00 the previous day
        // expire; isBefore is strict, so an object exactly at the deadline is kept.
        ZonedDateTime deadline = ZonedDateTime.now().minus(fileProperties.getUploadSessionTtl());
        List<DeleteObject> orphans = new ArrayList<>();
        try {
            Iterable<Result<Item>> results = minioClient.listObjects(ListObjectsArgs.builder()
                    .bucket(fileProperties.getMinio().getBucket())
                    .prefix(FileConstants.CHUNK_PREFIX)
                    .recursive(true)
                    .build());
            for (Result<Item> result : results) {
                // One failing entry aborts the whole scan before any deletion starts.
                Item item = result.get();
                if (item.lastModified().isBefore(deadline)) {
                    orphans.add(new DeleteObject(item.objectName()));
                }
            }
        }
        catch (Exception e) {
            throw new IllegalStateException("扫描临时分片失败", e);
        }

        // Skips the remove request when nothing has expired.
        if (orphans.isEmpty()) {
            return 0;
        }

        int failed = 0;
        try {
            // The removal is lazy: iterating the returned results performs the deletion.
            Iterable<Result<DeleteError>> errors = minioClient.removeObjects(RemoveObjectsArgs.builder()
                    .bucket(fileProperties.getMinio().getBucket())
                    .objects(orphans)
                    .build());
            for (Result<DeleteError> error : errors) {
                DeleteError deleteError = error.get();
                log.warn("孤儿分片删除失败，object={}, message={}", deleteError.objectName(), deleteError.message());
                failed++;
            }
        }
        catch (Exception e) {
            throw new IllegalStateException("删除孤儿分片失败", e);
        }
        // Ten orphans with two reported errors returns 8.
        return orphans.size() - failed;
    }
}
