/*
 * Integration tests that drive the file service over HTTP through MockMvc and then check the
 * effects directly in object storage through MinioClient, in Redis, and in the database through
 * JdbcTemplate. Small helpers build each request and parse the Result envelope into a JsonNode, so
 * tests assert on its code, message and data paths. The Spring context and its beans are shared
 * across tests, so tests that change FileProperties values at run time restore them in finally
 * blocks to leave later tests with the original settings.
 */
package com.crm.file;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.asyncDispatch;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.crm.base.domain.exception.BusinessErrorException;
import com.crm.file.api.FileApi;
import com.crm.file.config.FileProperties;
import com.crm.file.constant.FileConstants;
import com.crm.file.service.IFileInfoService;
import com.crm.file.task.OrphanChunkCleanupTask;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.minio.BucketExistsArgs;
import io.minio.ListObjectsArgs;
import io.minio.MinioClient;
import io.minio.RemoveBucketArgs;
import io.minio.Result;
import io.minio.StatObjectArgs;
import io.minio.messages.Item;

import java.io.InputStream;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.ApplicationRunner;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ApplicationContext;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.scheduling.config.CronTask;
import org.springframework.scheduling.config.ScheduledTaskHolder;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.util.unit.DataSize;

/** Jobs of the file service, run against the servers that stubs/start-servers.sh starts. */
@SpringBootTest
@AutoConfigureMockMvc
class FileServiceTest {

    /**
     * 5 MiB (5,242,880 bytes), expected to equal the configured chunk size;
     * multipartInitKeepsSessionInRedis asserts that init reports exactly this value.
     */
    private static final int CHUNK = 5 * 1024 * 1024;
    /**
     * Two full chunks plus 1000 bytes, 10,486,760 bytes in all, so an upload of this size splits
     * into three chunks with the last holding only 1000 bytes.
     */
    private static final long TOTAL = 2L * CHUNK + 1000;
    /**
     * Ten-byte body used for direct uploads, small enough for every size limit.
     */
    private static final byte[] TEXT = "hello file".getBytes(StandardCharsets.UTF_8);

    @Autowired private MockMvc mvc;
    @Autowired private ObjectMapper objectMapper;
    @Autowired private FileApi fileApi;
    @Autowired private FileProperties fileProperties;
    @Autowired private IFileInfoService fileInfoService;
    @Autowired private MinioClient minioClient;
    @Autowired private RedisTemplate<String, Object> redisTemplate;
    @Autowired private JdbcTemplate jdbcTemplate;
    @Autowired private OrphanChunkCleanupTask cleanupTask;
    @Autowired private ScheduledTaskHolder scheduledTaskHolder;
    @Autowired private ApplicationContext context;

    /**
     * Performs the request synchronously and parses only the body as JSON; HTTP status is ignored,
     * so tests check the envelope's code instead.
     */
    private JsonNode call(MockHttpServletRequestBuilder request) throws Exception {
        return objectMapper.readTree(mvc.perform(request).andReturn().getResponse().getContentAsString());
    }

    /**
     * Sends the file under multipart part name "file" as text/plain; a null bizDomain omits the
     * parameter entirely, unlike an empty string, which directUploadRules tests separately.
     */
    private JsonNode upload(String name, byte[] content, String bizDomain) throws Exception {
        MockHttpServletRequestBuilder request = multipart("/api/file/upload")
                .file(new MockMultipartFile("file", name, "text/plain", content));
        return call(bizDomain == null ? request : request.param("bizDomain", bizDomain));
    }

    private String uploadText(String name) throws Exception {
        // Returns the id as text, the form the response uses.
        return upload(name, TEXT, "contract").at("/data/fileId").asText();
    }

    /**
     * Starts a session for a TOTAL-byte report.pdf; passing an uploadId instead asks to resume
     * that session, whose reply lists the chunks already stored.
     */
    private JsonNode init(String uploadId) throws Exception {
        MockHttpServletRequestBuilder request = post("/api/file/multipart/init").param("originalName", "report.pdf")
                .param("totalSize", String.valueOf(TOTAL)).param("bizDomain", "contract");
        return call(uploadId == null ? request : request.param("uploadId", uploadId));
    }

    private String newUpload() throws Exception {
        return init(null).at("/data/uploadId").asText();
    }

    /** Chunk n is filled with the byte n. */
    private JsonNode chunk(String uploadId, int chunkNo, int size) throws Exception {
        // Filling with the chunk number lets completeMergesChunksAndDropsSession tell which chunk
        // each byte of the merged file came from.
        byte[] content = new byte[size];
        Arrays.fill(content, (byte) chunkNo);
        // No content type is given, so each chunk goes up as bare bytes under part name "file".
        return call(multipart("/api/file/multipart/upload")
                .file(new MockMultipartFile("file", "blob", null, content))
                .param("uploadId", uploadId).param("chunkNo", String.valueOf(chunkNo)));
    }

    /**
     * Lists every object under this upload's chunk prefix and returns full object names; an empty
     * list means nothing was stored or everything was removed.
     */
    private List<String> chunkObjects(String uploadId) throws Exception {
        List<String> names = new ArrayList<>();
        for (Result<Item> result : minioClient.listObjects(ListObjectsArgs.builder()
                .bucket(fileProperties.getMinio().getBucket()).prefix(FileConstants.CHUNK_PREFIX + uploadId + "/").build())) {
            // get() throws if that listing entry failed, which fails the test instead of skipping
            // the object.
            names.add(result.get().objectName());
        }
        return names;
    }

    /**
     * Reads the object's size from its metadata without downloading the content.
     */
    private long statSize(String objectKey) throws Exception {
        return minioClient.statObject(StatObjectArgs.builder()
                .bucket(fileProperties.getMinio().getBucket()).object(objectKey).build()).size();
    }

    /**
     * Goes through the database row to reach the object key, which the API view never exposes.
     */
    private String objectKey(String fileId) {
        return fileInfoService.getById(Long.parseLong(fileId)).getObjectKey();
    }

    @Test
    void directUploadStoresObjectAndRow() throws Exception {
        JsonNode data = upload("notes.txt", TEXT, "contract").get("data");
        String fileId = data.get("fileId").asText();
        // The id must arrive as a JSON string, not a number.
        assertTrue(data.get("fileId").isTextual());
        assertEquals("notes.txt", data.get("originalName").asText());
        assertEquals(TEXT.length, data.get("fileSize").asLong());
        assertEquals("text/plain", data.get("contentType").asText());
        assertEquals("contract", data.get("bizDomain").asText());
        // The storage key must stay out of the client view.
        assertFalse(data.has("objectKey"));
        String objectKey = objectKey(fileId);
        // The key is bizDomain, then numeric segments of four and two digits, then the file id
        // with the original extension, for example contract/dddd/dd/<id>.txt.
        assertTrue(objectKey.matches("contract/\\d{4}/\\d{2}/" + fileId + "\\.txt"));
        assertEquals(TEXT.length, statSize(objectKey));
    }

    @Test
    void directUploadRules() throws Exception {
        // An executable extension written in upper case must still be refused.
        assertEquals(FileConstants.CODE_FILE_TYPE_FORBIDDEN, upload("SETUP.EXE", TEXT, "a").get("code").asInt());
        // One byte over the direct-upload limit must give the size code; the int cast requires
        // that limit to stay below 2 GiB.
        byte[] oversized = new byte[(int) fileProperties.getDirectUploadLimit().toBytes() + 1];
        assertEquals(FileConstants.CODE_FILE_SIZE_EXCEEDED, upload("big.bin", oversized, "a").get("code").asInt());
        // An empty bizDomain and an absent one must both end as 400.
        assertEquals(400, upload("notes.txt", TEXT, "").get("code").asInt());
        assertEquals(400, upload("notes.txt", TEXT, null).get("code").asInt());
    }

    @Test
    void infoAnswersTheUploadOrNotFound() throws Exception {
        JsonNode uploaded = upload("notes.txt", TEXT, "contract").get("data");
        // The info reply must equal the upload reply field for field.
        assertEquals(uploaded, call(get("/api/file/info").param("fileId", uploaded.get("fileId").asText())).get("data"));
        // An id with no row gives 404, and a non-numeric id gives 404 as well rather than a
        // conversion failure.
        assertEquals(404, call(get("/api/file/info").param("fileId", "1")).get("code").asInt());
        assertEquals(404, call(get("/api/file/info").param("fileId", "abc")).get("code").asInt());
    }

    @Test
    void downloadStreamsBytesWithEncodedName() throws Exception {
        // Download completes asynchronously, so the first perform only starts it and asyncDispatch
        // collects the finished response.
        MvcResult started = mvc.perform(get("/api/file/download").param("fileId", uploadText("a b.txt"))).andReturn();
        MockHttpServletResponse response = mvc.perform(asyncDispatch(started)).andReturn().getResponse();
        // The name is sent in the UTF-8 filename* form with percent-encoding, so the space becomes
        // %20.
        assertEquals("attachment; filename*=UTF-8''a%20b.txt", response.getHeader("Content-Disposition"));
        assertEquals("text/plain", response.getContentType());
        assertEquals(TEXT.length, response.getContentLength());
        assertArrayEquals(TEXT, response.getContentAsByteArray());
        // An unknown id fails before any streaming starts, so a plain JSON envelope comes back
        // without an async dispatch.
        assertEquals(404, call(get("/api/file/download").param("fileId", "1")).get("code").asInt());
    }

    @Test
    void previewUrlWrapsAPresignedLink() throws Exception {
        String fileId = uploadText("notes.txt");
        // The preview link is the viewer's onlinePreview address with the presigned object URL,
        // Base64-encoded and then URL-encoded, as its url parameter.
        String url = call(get("/api/file/preview-url").param("fileId", fileId)).get("data").asText();
        String kkFileViewUrl = fileProperties.getPreview().getKkfileviewUrl();
        String prefix = kkFileViewUrl + "/onlinePreview?url=";
        assertTrue(url.startsWith(prefix), url);
        // Undo the two encodings in reverse order, then fetch the presigned link directly to show
        // it serves the stored bytes.
        String presigned = new String(Base64.getDecoder().decode(
                URLDecoder.decode(url.substring(prefix.length()), StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
        try (InputStream in = URI.create(presigned).toURL().openStream()) {
            assertArrayEquals(TEXT, in.readAllBytes());
        }

        // Nothing is expected to listen on port 1 of loopback, so the viewer is unreachable and
        // preview must report the unavailable code.
        fileProperties.getPreview().setKkfileviewUrl("http://127.0.0.1:1");
        try {
            assertEquals(FileConstants.CODE_PREVIEW_UNAVAILABLE,
                    call(get("/api/file/preview-url").param("fileId", fileId)).get("code").asInt());
        } finally {
            fileProperties.getPreview().setKkfileviewUrl(kkFileViewUrl);
        }
    }

    @Test
    void deleteFlagsRowAndKeepsObject() throws Exception {
        String fileId = uploadText("notes.txt");
        String objectKey = objectKey(fileId);
        assertEquals(200, call(post("/api/file/delete").param("fileId", fileId)).get("code").asInt());
        // Deletion is logical: the row remains with deleted set to 1; plain SQL reads it because
        // MyBatis-Plus queries filter out flagged rows.
        assertEquals(1, jdbcTemplate.queryForObject("select deleted from crm_file_info where id = ?", Integer.class,
                Long.parseLong(fileId)));
        // The stored object is kept after deletion.
        assertEquals(TEXT.length, statSize(objectKey));
        // After deletion the file counts as missing for info, download and a second delete alike.
        assertEquals(404, call(get("/api/file/info").param("fileId", fileId)).get("code").asInt());
        assertEquals(404, call(get("/api/file/download").param("fileId", fileId)).get("code").asInt());
        assertEquals(404, call(post("/api/file/delete").param("fileId", fileId)).get("code").asInt());
    }

    @Test
    void multipartInitKeepsSessionInRedis() throws Exception {
        JsonNode data = init(null).get("data");
        String uploadId = data.get("uploadId").asText();
        assertEquals(CHUNK, data.get("chunkSize").asLong());
        // ceil(10,486,760 / 5,242,880) = 3 chunks for TOTAL.
        assertEquals(3, data.get("totalChunks").asInt());
        assertEquals(0, data.get("uploadedChunks").size());
        // getExpire gives seconds; a positive value no larger than the configured TTL shows the
        // session was written with that expiry.
        long ttl = redisTemplate.getExpire(FileConstants.UPLOAD_SESSION_KEY + uploadId);
        assertTrue(ttl > 0 && ttl <= fileProperties.getUploadSessionTtl().toSeconds());
    }

    @Test
    void initRejectsChunkSizeUnder5MB() throws Exception {
        DataSize chunkSize = fileProperties.getChunkSize();
        // A chunk size below 5 MB must make init refuse with the misconfiguration code.
        fileProperties.setChunkSize(DataSize.ofMegabytes(4));
        try {
            assertEquals(FileConstants.CODE_CHUNK_SIZE_MISCONFIGURED, init(null).get("code").asInt());
        } finally {
            fileProperties.setChunkSize(chunkSize);
        }
    }

    @Test
    void resumeListsStoredChunksAscending() throws Exception {
        String uploadId = newUpload();
        chunk(uploadId, 3, 1000);
        chunk(uploadId, 1, CHUNK);
        // Chunks stored as 3 then 1 are reported sorted, as [1,3].
        assertEquals("[1,3]", init(uploadId).at("/data/uploadedChunks").toString());
    }

    @Test
    void unknownUploadIdIsRejected() throws Exception {
        // An unknown id is refused the same way by resume, chunk upload and complete.
        assertEquals(FileConstants.CODE_UPLOAD_SESSION_NOT_FOUND, init("nope").get("code").asInt());
        assertEquals(FileConstants.CODE_UPLOAD_SESSION_NOT_FOUND, chunk("nope", 1, 10).get("code").asInt());
        assertEquals(FileConstants.CODE_UPLOAD_SESSION_NOT_FOUND,
                call(post("/api/file/multipart/complete").param("uploadId", "nope")).get("code").asInt());
    }

    @Test
    void chunkIsStoredUnderItsNumber() throws Exception {
        String uploadId = newUpload();
        assertEquals(200, chunk(uploadId, 2, CHUNK).get("code").asInt());
        // Each chunk lands at CHUNK_PREFIX + uploadId + "/" + its number.
        assertEquals(CHUNK, statSize(FileConstants.CHUNK_PREFIX + uploadId + "/2"));
    }

    @Test
    void chunkNumberAndSizeAreChecked() throws Exception {
        String uploadId = newUpload();
        // Numbers run from 1 to totalChunks (3 here); a non-last chunk shorter than CHUNK and a
        // last chunk longer than the 1000-byte remainder are refused too, each with 500.
        assertEquals(500, chunk(uploadId, 0, CHUNK).get("code").asInt());
        assertEquals(500, chunk(uploadId, 4, 1000).get("code").asInt());
        assertEquals(500, chunk(uploadId, 1, 1000).get("code").asInt());
        assertEquals(500, chunk(uploadId, 3, CHUNK).get("code").asInt());
        // Refused chunks leave nothing in storage.
        assertEquals(List.of(), chunkObjects(uploadId));
    }

    @Test
    void completeMergesChunksAndDropsSession() throws Exception {
        String uploadId = newUpload();
        chunk(uploadId, 3, 1000);
        chunk(uploadId, 1, CHUNK);
        // With chunk 2 absent, complete gives the incomplete code and ends its message with the
        // missing numbers, here [2].
        JsonNode incomplete = call(post("/api/file/multipart/complete").param("uploadId", uploadId));
        assertEquals(FileConstants.CODE_CHUNK_INCOMPLETE, incomplete.get("code").asInt());
        assertTrue(incomplete.get("message").asText().endsWith("[2]"));

        chunk(uploadId, 2, CHUNK);
        JsonNode data = call(post("/api/file/multipart/complete").param("uploadId", uploadId)).get("data");
        // The type follows the report.pdf name given at init, since the chunks were sent without
        // one.
        assertEquals("application/pdf", data.get("contentType").asText());
        assertEquals(TOTAL, data.get("fileSize").asLong());
        byte[] merged;
        // Reads back through the Java API rather than HTTP, closing the stream when done.
        try (InputStream in = fileApi.download(data.get("fileId").asText()).getContent()) {
            merged = in.readAllBytes();
        }
        assertEquals(TOTAL, merged.length);
        // Byte 0 comes from chunk 1, byte 5,242,880 opens chunk 2 and the final byte 10,486,759
        // comes from chunk 3, so merge order follows chunk numbers, not upload order.
        assertEquals(1, merged[0]);
        assertEquals(2, merged[CHUNK]);
        assertEquals(3, merged[(int) TOTAL - 1]);
        // A successful merge removes the chunk objects and the Redis session, so resuming the same
        // id is then refused.
        assertEquals(List.of(), chunkObjects(uploadId));
        assertEquals(FileConstants.CODE_UPLOAD_SESSION_NOT_FOUND, init(uploadId).get("code").asInt());
    }

    @Test
    void javaApiIsLimitedOnlyByMaxFileSize() throws Exception {
        byte[] content = new byte[(int) fileProperties.getDirectUploadLimit().toBytes() + 1];
        // The byte-array upload accepts content above the HTTP direct-upload limit.
        assertEquals(content.length, fileApi.upload(content, "big.bin", null, "contract").getFileSize());
        // The stream variant checks the declared length: an empty stream declared one byte over
        // maxFileSize is refused with the size code.
        BusinessErrorException e = assertThrows(BusinessErrorException.class, () -> fileApi.upload(
                InputStream.nullInputStream(), fileProperties.getMaxFileSize().toBytes() + 1, "big.bin", null, "contract"));
        assertEquals(FileConstants.CODE_FILE_SIZE_EXCEEDED, e.getCode());
        // A session started through the Java API with a null final argument begins with no stored
        // chunks.
        assertEquals(List.of(), fileApi.initMultipart("a.pdf", 100, "contract", null).getUploadedChunks());
    }

    @Test
    void cleanupRemovesOnlyChunksOlderThanTheSessionTtl() throws Exception {
        String uploadId = newUpload();
        chunk(uploadId, 3, 1000);
        // A chunk younger than the session TTL must survive cleanup.
        cleanupTask.cleanOrphanChunks();
        assertEquals(1, chunkObjects(uploadId).size());

        Duration ttl = fileProperties.getUploadSessionTtl();
        // With a zero TTL every chunk counts as old, so this run must remove at least the one
        // stored above; leftovers from other tests can raise the count.
        fileProperties.setUploadSessionTtl(Duration.ZERO);
        try {
            assertTrue(cleanupTask.cleanOrphanChunks() >= 1);
        } finally {
            fileProperties.setUploadSessionTtl(ttl);
        }
        assertEquals(List.of(), chunkObjects(uploadId));
        // The same cleanup must also be registered on the scheduler with the configured cron
        // expression.
        assertTrue(scheduledTaskHolder.getScheduledTasks().stream().anyMatch(task -> task.getTask() instanceof CronTask cron
                && cron.getExpression().equals(fileProperties.getCleanupCron())));
    }

    @Test
    void startupCreatesMissingBucket() throws Exception {
        String bucket = fileProperties.getMinio().getBucket();
        // Pointing the config at an absent bucket and rerunning the startup runner must create it;
        // the bucket is removed afterwards so a rerun starts from absence again.
        fileProperties.getMinio().setBucket("crm-startup-test");
        try {
            // The runner is fetched by bean name and run with null arguments.
            context.getBean("minioBucketInitializer", ApplicationRunner.class).run(null);
            assertTrue(minioClient.bucketExists(BucketExistsArgs.builder().bucket("crm-startup-test").build()));
            minioClient.removeBucket(RemoveBucketArgs.builder().bucket("crm-startup-test").build());
        } finally {
            fileProperties.getMinio().setBucket(bucket);
        }
    }

    @Test
    void apiDocsListTheEightEndpoints() throws Exception {
        // Walks every path and every HTTP operation in the OpenAPI document; each must carry a
        // non-empty summary and there must be exactly eight in all.
        JsonNode paths = call(get("/v3/api-docs")).get("paths");
        int operations = 0;
        for (JsonNode path : paths) {
            for (JsonNode operation : path) {
                assertFalse(operation.get("summary").asText().isEmpty());
                operations++;
            }
        }
        assertEquals(8, operations);
        // The Swagger UI page must be served as well.
        assertEquals(200, mvc.perform(get("/swagger-ui/index.html")).andReturn().getResponse().getStatus());
    }
}
