/*
 * Backs the file API with MinIO object storage, a file metadata table and Redis-held upload
 * sessions. Single uploads check the name, extension and size, store the stream under a generated
 * key of the form domain/year/month/id.ext, then save a metadata row with the same id; download,
 * preview and delete first resolve that row by id. Chunked uploads run in order: initMultipart
 * stores a session in Redis, uploadChunk writes each numbered chunk as its own object, and
 * completeMultipart composes the chunks into the final object, saves metadata, then removes the
 * chunks and the session. Resuming reuses the session and reports which chunks already exist in
 * storage.
 */
package com.crm.file.service.impl;

import com.baomidou.mybatisplus.core.incrementer.IdentifierGenerator;
import com.crm.base.domain.exception.BusinessErrorException;
import com.crm.base.domain.exception.MissingParameterException;
import com.crm.base.domain.exception.ResourceNotExistException;
import com.crm.base.security.SecurityUtils;
import com.crm.file.api.FileApi;
import com.crm.file.config.FileProperties;
import com.crm.file.constant.FileConstants;
import com.crm.file.domain.dto.FileDownloadDTO;
import com.crm.file.domain.dto.FileInfoDTO;
import com.crm.file.domain.dto.MultipartInitDTO;
import com.crm.file.domain.dto.UploadSession;
import com.crm.file.domain.entity.FileInfo;
import com.crm.file.service.IFileInfoService;
import com.crm.file.service.KkFileViewClient;

import io.minio.ComposeObjectArgs;
import io.minio.ComposeSource;
import io.minio.GetObjectArgs;
import io.minio.GetPresignedObjectUrlArgs;
import io.minio.ListObjectsArgs;
import io.minio.MinioClient;
import io.minio.PutObjectArgs;
import io.minio.RemoveObjectsArgs;
import io.minio.Result;
import io.minio.http.Method;
import io.minio.messages.DeleteError;
import io.minio.messages.DeleteObject;
import io.minio.messages.Item;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.stream.IntStream;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.http.MediaTypeFactory;
import org.springframework.stereotype.Service;
import org.springframework.util.MimeType;
import org.springframework.util.StringUtils;

/**
 * 文件服务门面实现。
 * <p>编排 MinIO 存取、文件元数据、Redis 分片会话与 kkFileView 预览。
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class FileApiImpl implements FileApi {

    /**
     * Used when the caller gives no content type and when guessing from a chunked upload's file
     * name finds nothing.
     */
    private static final String DEFAULT_CONTENT_TYPE = "application/octet-stream";

    /** 分片大小下限（5MB）。 */
    private static final long CHUNK_SIZE_FLOOR = 5L * 1024 * 1024;

    /**
     * All collaborators are final and injected through the Lombok-generated constructor; the Redis
     * template stores whole UploadSession objects keyed by upload id.
     */
    private final MinioClient minioClient;
    private final FileProperties fileProperties;
    private final IFileInfoService fileInfoService;
    private final IdentifierGenerator identifierGenerator;
    private final RedisTemplate<String, Object> redisTemplate;
    private final KkFileViewClient kkFileViewClient;

    // ==================== 单文件上传 / 下载 / 删除 ====================

    @Override
    public FileInfoDTO upload(InputStream inputStream, long size, String originalName,
                              String contentType, String bizDomain) {
        if (!StringUtils.hasText(bizDomain)) {
            throw new MissingParameterException("业务域（bizDomain）不能为空");
        }
        if (!StringUtils.hasText(originalName)) {
            throw new MissingParameterException("原始文件名不能为空");
        }
        checkExtBlacklist(originalName);
        // Rejects a declared size above the configured maximum before anything is written to
        // storage.
        if (size > fileProperties.getMaxFileSize().toBytes()) {
            throw new BusinessErrorException(FileConstants.CODE_FILE_SIZE_EXCEEDED,
                    "文件大小超过单文件上限（" + fileProperties.getMaxFileSize().toMegabytes() + "MB）");
        }

        // The id is generated before the put so the object key and the metadata row share it.
        long fileId = identifierGenerator.nextId(null).longValue();
        String objectKey = buildObjectKey(bizDomain, fileId, extOf(originalName));
        try {
            // A part size of -1 lets the MinIO client derive part sizes from the known total size.
            minioClient.putObject(PutObjectArgs.builder()
                    .bucket(fileProperties.getMinio().getBucket())
                    .object(objectKey)
                    .stream(inputStream, size, -1)
                    .contentType(StringUtils.hasText(contentType) ? contentType : DEFAULT_CONTENT_TYPE)
                    .build());
        } catch (Exception e) {
            // Any storage exception is logged with its key and rethrown as a generic business
            // error, so no metadata row is saved for a failed put.
            log.error("MinIO 上传失败，objectKey={}", objectKey, e);
            throw new BusinessErrorException("文件上传失败，请稍后重试");
        }

        // The row is saved only after the object is stored; if save throws, the stored object has
        // no metadata row.
        FileInfo fileInfo = new FileInfo();
        fileInfo.setId(fileId);
        fileInfo.setOriginalName(originalName);
        fileInfo.setObjectKey(objectKey);
        fileInfo.setFileSize(size);
        fileInfo.setContentType(StringUtils.hasText(contentType) ? contentType : DEFAULT_CONTENT_TYPE);
        fileInfo.setBizDomain(bizDomain);
        fileInfoService.save(fileInfo);
        return FileInfoDTO.from(fileInfo);
    }

    /**
     * Wraps the byte array as a stream and delegates, so every check of the stream upload applies;
     * only a null array is rejected here.
     */
    @Override
    public FileInfoDTO upload(byte[] content, String originalName,
                              String contentType, String bizDomain) {
        if (content == null) {
            throw new MissingParameterException("文件内容不能为空");
        }
        return upload(new ByteArrayInputStream(content), content.length, originalName, contentType, bizDomain);
    }

    @Override
    public FileInfoDTO uploadDirect(InputStream inputStream, long size, String originalName,
                                    String contentType, String bizDomain) {
        // Applies the smaller direct-upload limit first; the delegated upload still checks the
        // overall maximum.
        if (size > fileProperties.getDirectUploadLimit().toBytes()) {
            throw new BusinessErrorException(FileConstants.CODE_FILE_SIZE_EXCEEDED,
                    "文件大小超过直传上限（" + fileProperties.getDirectUploadLimit().toMegabytes()
                            + "MB），请使用分片上传");
        }
        return upload(inputStream, size, originalName, contentType, bizDomain);
    }

    @Override
    public FileInfoDTO getInfo(String fileId) {
        return FileInfoDTO.from(requireFileInfo(fileId));
    }

    /**
     * The returned content is the live MinIO object stream, so the caller owns it and should close
     * it after reading.
     */
    @Override
    public FileDownloadDTO download(String fileId) {
        FileInfo fileInfo = requireFileInfo(fileId);
        try {
            // Name, type and size come from the metadata row, not from the stored object.
            return FileDownloadDTO.builder()
                    .content(minioClient.getObject(GetObjectArgs.builder()
                            .bucket(fileProperties.getMinio().getBucket())
                            .object(fileInfo.getObjectKey())
                            .build()))
                    .originalName(fileInfo.getOriginalName())
                    .contentType(fileInfo.getContentType())
                    .size(fileInfo.getFileSize())
                    .build();
        } catch (Exception e) {
            log.error("MinIO 下载失败，objectKey={}", fileInfo.getObjectKey(), e);
            throw new BusinessErrorException("文件下载失败，请稍后重试");
        }
    }

    @Override
    public void delete(String fileId) {
        // Resolving first makes a missing or non-numeric id fail with not-found instead of a
        // silent no-op.
        FileInfo fileInfo = requireFileInfo(fileId);
        // 仅删除元数据，不删除 MinIO 对象
        fileInfoService.removeById(fileInfo.getId());
    }

    @Override
    public String getPreviewUrl(String fileId) {
        FileInfo fileInfo = requireFileInfo(fileId);
        // Availability is checked before presigning so no URL is generated when the viewer cannot
        // use it.
        if (!kkFileViewClient.isAvailable()) {
            throw new BusinessErrorException(FileConstants.CODE_PREVIEW_UNAVAILABLE, "预览服务暂不可用，请稍后重试");
        }
        String presignedUrl;
        try {
            // The URL expires after the configured preview TTL, converted to whole seconds and
            // narrowed to int as the builder requires.
            presignedUrl = minioClient.getPresignedObjectUrl(GetPresignedObjectUrlArgs.builder()
                    .method(Method.GET)
                    .bucket(fileProperties.getMinio().getBucket())
                    .object(fileInfo.getObjectKey())
                    .expiry((int) fileProperties.getPreview().getPresignTtl().toSeconds())
                    .build());
        } catch (Exception e) {
            log.error("presigned URL 生成失败，objectKey={}", fileInfo.getObjectKey(), e);
            throw new BusinessErrorException("获取预览地址失败，请稍后重试");
        }
        // The viewer client receives the presigned URL and builds the final preview address from
        // it.
        return kkFileViewClient.buildPreviewUrl(presignedUrl);
    }

    // ==================== 分片上传 ====================

    @Override
    public MultipartInitDTO initMultipart(String originalName, long totalSize,
                                          String bizDomain, String uploadId) {
        // When an upload id is given, every other argument is ignored and the stored session plus
        // the chunk numbers found in storage are returned.
        if (StringUtils.hasText(uploadId)) {
            // 断点续传：复用会话，返回最新进度
            UploadSession session = requireSession(uploadId);
            return toInitDTO(session, listUploadedChunks(uploadId));
        }
        if (!StringUtils.hasText(bizDomain)) {
            throw new MissingParameterException("业务域（bizDomain）不能为空");
        }
        if (!StringUtils.hasText(originalName)) {
            throw new MissingParameterException("原始文件名不能为空");
        }
        // Zero or negative sizes are rejected here because the chunk count below would be zero or
        // negative.
        if (totalSize <= 0) {
            throw new MissingParameterException("文件总大小必须大于 0");
        }
        checkExtBlacklist(originalName);
        if (totalSize > fileProperties.getMaxFileSize().toBytes()) {
            throw new BusinessErrorException(FileConstants.CODE_FILE_SIZE_EXCEEDED,
                    "文件大小超过单文件上限（" + fileProperties.getMaxFileSize().toMegabytes() + "MB）");
        }
        long chunkSize = fileProperties.getChunkSize().toBytes();
        // MinIO compose requires every source except the last to be at least 5 MiB, so a smaller
        // configured chunk size would make completion fail.
        if (chunkSize < CHUNK_SIZE_FLOOR) {
            throw new BusinessErrorException(FileConstants.CODE_CHUNK_SIZE_MISCONFIGURED,
                    "分片大小配置（crm.file.chunk-size）不得低于 5MB");
        }

        UploadSession session = new UploadSession();
        // A random UUID with hyphens stripped yields a 32-character hex id used in both the Redis
        // key and the chunk object paths.
        session.setUploadId(UUID.randomUUID().toString().replace("-", ""));
        session.setOriginalName(originalName);
        session.setTotalSize(totalSize);
        // Ceiling division: 12 MiB total with 5 MiB chunks gives (12 + 5 - 1) / 5 = 3 chunks.
        session.setTotalChunks((int) ((totalSize + chunkSize - 1) / chunkSize));
        session.setChunkSize(chunkSize);
        session.setBizDomain(bizDomain);
        // The creator is captured now because completion may run later and copies it onto the
        // metadata row.
        session.setCreatorId(SecurityUtils.getUserId());

        // The session expires after the configured TTL; later calls then fail with
        // session-not-found.
        redisTemplate.opsForValue().set(FileConstants.UPLOAD_SESSION_KEY + session.getUploadId(),
                session, fileProperties.getUploadSessionTtl());
        // A new session has nothing uploaded yet, so an empty list is returned without listing
        // storage.
        return toInitDTO(session, Collections.emptyList());
    }

    @Override
    public void uploadChunk(String uploadId, int chunkNo, InputStream inputStream, long size) {
        UploadSession session = requireSession(uploadId);
        // Chunk numbers are 1-based, matching the ranges used when listing, composing and cleaning
        // up.
        if (chunkNo < 1 || chunkNo > session.getTotalChunks()) {
            throw new BusinessErrorException(
                    "分片序号非法，应在 1~" + session.getTotalChunks() + " 之间");
        }
        long expected = expectedChunkSize(session, chunkNo);
        // Sizes must match exactly; with 12 MiB split into 5 MiB chunks, chunks 1 and 2 must be 5
        // MiB and chunk 3 must be 2 MiB.
        if (size != expected) {
            throw new BusinessErrorException(
                    "第 " + chunkNo + " 片大小应为 " + expected + " 字节，实际 " + size + " 字节");
        }
        try {
            // Each chunk goes to a fixed key per number, so re-sending a chunk overwrites the
            // earlier copy.
            minioClient.putObject(PutObjectArgs.builder()
                    .bucket(fileProperties.getMinio().getBucket())
                    .object(chunkKey(uploadId, chunkNo))
                    .stream(inputStream, size, -1)
                    .contentType(DEFAULT_CONTENT_TYPE)
                    .build());
        } catch (Exception e) {
            log.error("分片上传失败，uploadId={}, chunkNo={}", uploadId, chunkNo, e);
            throw new BusinessErrorException("分片上传失败，请重试该分片");
        }
    }

    @Override
    public FileInfoDTO completeMultipart(String uploadId) {
        UploadSession session = requireSession(uploadId);
        List<Integer> uploaded = listUploadedChunks(uploadId);
        // Every number from 1 to totalChunks must appear in storage; for example, with 3 chunks
        // and only 1 and 3 present, the error lists [2].
        List<Integer> missing = IntStream.rangeClosed(1, session.getTotalChunks())
                .filter(no -> !uploaded.contains(no))
                .boxed()
                .toList();
        if (!missing.isEmpty()) {
            throw new BusinessErrorException(FileConstants.CODE_CHUNK_INCOMPLETE,
                    "分片不完整，缺失序号：" + missing);
        }

        long fileId = identifierGenerator.nextId(null).longValue();
        // The final key uses the session's domain and the extension of the original name, like a
        // single upload.
        String objectKey = buildObjectKey(session.getBizDomain(), fileId, extOf(session.getOriginalName()));
        try {
            // Sources are built in numeric order from 1, so the composed object follows chunk
            // order regardless of listing order.
            List<ComposeSource> sources = IntStream.rangeClosed(1, session.getTotalChunks())
                    .mapToObj(no -> ComposeSource.builder()
                            .bucket(fileProperties.getMinio().getBucket())
                            .object(chunkKey(uploadId, no))
                            .build())
                    .toList();
            minioClient.composeObject(ComposeObjectArgs.builder()
                    .bucket(fileProperties.getMinio().getBucket())
                    .object(objectKey)
                    .sources(sources)
                    .build());
        } catch (Exception e) {
            log.error("分片合并失败，uploadId={}, objectKey={}", uploadId, objectKey, e);
            throw new BusinessErrorException("文件合并失败，请稍后重试");
        }

        FileInfo fileInfo = new FileInfo();
        fileInfo.setId(fileId);
        fileInfo.setOriginalName(session.getOriginalName());
        fileInfo.setObjectKey(objectKey);
        fileInfo.setFileSize(session.getTotalSize());
        // Chunked uploads carry no declared content type, so it is guessed from the file name.
        fileInfo.setContentType(guessContentType(session.getOriginalName()));
        fileInfo.setBizDomain(session.getBizDomain());
        fileInfo.setCreatorId(session.getCreatorId());
        fileInfoService.save(fileInfo);

        // Cleanup happens only after metadata is saved; if save throws, the session and chunks
        // remain.
        cleanupChunks(uploadId, session.getTotalChunks());
        // Removing the session ends it, so a later complete or resume with this id fails as
        // session-not-found.
        redisTemplate.delete(FileConstants.UPLOAD_SESSION_KEY + uploadId);
        return FileInfoDTO.from(fileInfo);
    }

    // ==================== 内部工具 ====================

    private FileInfo requireFileInfo(String fileId) {
        FileInfo fileInfo = null;
        // A null or blank id skips the lookup and falls through to the not-found error.
        if (StringUtils.hasText(fileId)) {
            try {
                // Non-numeric ids such as "abc" throw NumberFormatException and are treated as not
                // found.
                fileInfo = fileInfoService.getById(Long.parseLong(fileId));
            } catch (NumberFormatException ignored) {
                // 非数字 id 视为不存在
            }
        }
        if (fileInfo == null) {
            throw new ResourceNotExistException("文件不存在或已删除");
        }
        return fileInfo;
    }

    private void checkExtBlacklist(String originalName) {
        String ext = extOf(originalName);
        // Only files with an extension are checked; a name without one, such as "README", always
        // passes.
        if (StringUtils.hasText(ext) && fileProperties.getExtBlacklist().contains(ext)) {
            throw new BusinessErrorException(FileConstants.CODE_FILE_TYPE_FORBIDDEN,
                    "不允许上传 ." + ext + " 类型的文件");
        }
    }

    /** 对象路径 = {bizDomain}/{yyyy}/{MM}/{id}.{ext}，扩展名取自 originalName。 */
    private String buildObjectKey(String bizDomain, long fileId, String ext) {
        // Year and month come from the server's current date at upload time; the month is
        // zero-padded, so month 3 becomes "03".
        LocalDate now = LocalDate.now();
        // An empty extension leaves the key ending in the bare id with no dot.
        String suffix = StringUtils.hasText(ext) ? "." + ext : "";
        return String.format("%s/%d/%02d/%d%s",
                bizDomain, now.getYear(), now.getMonthValue(), fileId, suffix);
    }

    private String extOf(String originalName) {
        // Takes the text after the last dot: "Report.PDF" gives "pdf", "archive.tar.gz" gives
        // "gz", and "name." or "README" give an empty string.
        int dot = originalName.lastIndexOf('.');
        if (dot < 0 || dot == originalName.length() - 1) {
            return "";
        }
        // Lower-casing with the root locale makes the blacklist check independent of case and of
        // the server locale.
        return originalName.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    private UploadSession requireSession(String uploadId) {
        // A missing key returns null, which fails the type check and raises session-not-found.
        Object value = redisTemplate.opsForValue().get(FileConstants.UPLOAD_SESSION_KEY + uploadId);
        // The type check also rejects any value stored under the key that did not deserialize to
        // an UploadSession.
        if (value instanceof UploadSession session) {
            return session;
        }
        throw new BusinessErrorException(FileConstants.CODE_UPLOAD_SESSION_NOT_FOUND,
                "上传会话不存在或已过期，请重新发起上传");
    }

    private MultipartInitDTO toInitDTO(UploadSession session, List<Integer> uploadedChunks) {
        MultipartInitDTO dto = new MultipartInitDTO();
        dto.setUploadId(session.getUploadId());
        dto.setChunkSize(session.getChunkSize());
        dto.setTotalChunks(session.getTotalChunks());
        dto.setUploadedChunks(uploadedChunks);
        return dto;
    }

    /** 列出已上传分片序号（解析 chunks/{uploadId}/{chunkNo} 后缀），升序返回。 */
    private List<Integer> listUploadedChunks(String uploadId) {
        List<Integer> uploaded = new ArrayList<>();
        try {
            // Lists only objects under this upload's chunk prefix, so other sessions' chunks are
            // not counted.
            Iterable<Result<Item>> results = minioClient.listObjects(ListObjectsArgs.builder()
                    .bucket(fileProperties.getMinio().getBucket())
                    .prefix(FileConstants.CHUNK_PREFIX + uploadId + "/")
                    .build());
            for (Result<Item> result : results) {
                String objectName = result.get().objectName();
                // The chunk number is the last path segment; names that do not parse as an integer
                // are skipped.
                String no = objectName.substring(objectName.lastIndexOf('/') + 1);
                try {
                    uploaded.add(Integer.parseInt(no));
                } catch (NumberFormatException ignored) {
                    // 非标准分片对象名忽略
                }
            }
        } catch (Exception e) {
            // A listing failure aborts both resume and completion, since neither can tell which
            // chunks exist.
            log.error("列举已上传分片失败，uploadId={}", uploadId, e);
            throw new BusinessErrorException("查询已上传分片失败，请稍后重试");
        }
        // Sorting makes the list ascending, because storage listing order is by name, which puts
        // chunk 10 before chunk 2.
        Collections.sort(uploaded);
        return uploaded;
    }

    private long expectedChunkSize(UploadSession session, int chunkNo) {
        // Every chunk before the last has the full chunk size.
        if (chunkNo < session.getTotalChunks()) {
            return session.getChunkSize();
        }
        // The last chunk holds the remainder: 10 MiB total in 5 MiB chunks gives 2 chunks and 10 -
        // 1 × 5 = 5 MiB for the last.
        return session.getTotalSize() - (session.getTotalChunks() - 1) * session.getChunkSize();
    }

    private String chunkKey(String uploadId, int chunkNo) {
        // Produces the prefix, the upload id, then the chunk number, the same layout the listing
        // method parses.
        return FileConstants.CHUNK_PREFIX + uploadId + "/" + chunkNo;
    }

    /** 清理 chunks/{uploadId}/ 临时分片；失败仅记录，留待孤儿分片清理任务兜底。 */
    private void cleanupChunks(String uploadId, int totalChunks) {
        try {
            // Deletes by the expected keys 1..totalChunks rather than by listing, so no extra
            // listing call is made.
            List<DeleteObject> objects = IntStream.rangeClosed(1, totalChunks)
                    .mapToObj(no -> new DeleteObject(chunkKey(uploadId, no)))
                    .toList();
            Iterable<Result<DeleteError>> results = minioClient.removeObjects(RemoveObjectsArgs.builder()
                    .bucket(fileProperties.getMinio().getBucket())
                    .objects(objects)
                    .build());
            // The MinIO removeObjects call is lazy; iterating the results is what performs the
            // deletions, and each result reports only a failed object.
            for (Result<DeleteError> result : results) {
                DeleteError error = result.get();
                log.warn("临时分片删除失败，object={}, message={}", error.objectName(), error.message());
            }
        } catch (Exception e) {
            // Cleanup errors are only logged, so completion still returns the saved file info.
            log.warn("临时分片清理异常，uploadId={}，留待孤儿分片清理任务兜底：{}", uploadId, e.getMessage());
        }
    }

    private String guessContentType(String originalName) {
        // Spring's MediaTypeFactory maps the name's extension to a known type, such as "a.pdf" to
        // "application/pdf", and falls back to the generic binary type.
        return MediaTypeFactory.getMediaType(originalName)
                .map(MimeType::toString)
                .orElse(DEFAULT_CONTENT_TYPE);
    }

}
