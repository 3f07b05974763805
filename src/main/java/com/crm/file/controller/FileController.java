/*
 * Exposes the file endpoints under /api/file and hands each one to FileApi. Every endpoint wraps
 * its result in Result except download, which writes raw bytes. Small files arrive in one request
 * through upload. Large files use three calls in order: init returns an uploadId, the chunk size,
 * the total chunk count and the chunk numbers already stored; chunk uploads then send pieces by
 * number; complete returns the file info. Passing an existing uploadId to init resumes that
 * session, so the client can skip the returned numbers.
 */
package com.crm.file.controller;

import com.crm.base.domain.result.Result;
import com.crm.file.api.FileApi;
import com.crm.file.domain.dto.FileDownloadDTO;
import com.crm.file.domain.dto.FileInfoDTO;
import com.crm.file.domain.dto.MultipartInitDTO;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import lombok.AllArgsConstructor;

import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.servlet.mvc.method.annotation.StreamingResponseBody;

@Tag(name = "文件")
@RestController
@RequestMapping("/api/file")
@AllArgsConstructor
public class FileController {

    private final FileApi fileApi;

    @Operation(summary = "直传（小文件，超直传上限请走分片）")
    @PostMapping("/upload")
    public Result<FileInfoDTO> upload(@RequestParam("file") MultipartFile file,
                                      @RequestParam("bizDomain") String bizDomain) throws IOException {
        // Try-with-resources closes the part's stream once uploadDirect returns or throws; the
        // size, name and content type are the values the client sent with the part.
        try (InputStream in = file.getInputStream()) {
            return Result.success(fileApi.uploadDirect(in, file.getSize(), file.getOriginalFilename(),
                    file.getContentType(), bizDomain));
        }
    }

    @Operation(summary = "文件详情")
    @GetMapping("/info")
    public Result<FileInfoDTO> info(@RequestParam("fileId") String fileId) {
        return Result.success(fileApi.getInfo(fileId));
    }

    @Operation(summary = "下载（信封例外：成功二进制流，失败 JSON 信封）")
    @GetMapping("/download")
    public ResponseEntity<StreamingResponseBody> download(@RequestParam("fileId") String fileId) {
        // Anything thrown here happens before a byte is written, so the response status and
        // headers are not yet fixed.
        FileDownloadDTO file = fileApi.download(fileId);
        // URLEncoder uses form encoding and turns spaces into '+', but RFC 5987 filename* needs
        // percent escapes, so "my report.pdf" becomes "my%20report.pdf"; non-ASCII characters are
        // sent as UTF-8 escapes.
        String encodedName = URLEncoder.encode(file.getOriginalName(), StandardCharsets.UTF_8).replace("+", "%20");
        return ResponseEntity.ok()
                .header(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename*=UTF-8''" + encodedName)
                .contentType(MediaType.parseMediaType(file.getContentType()))
                .contentLength(file.getSize())
                .body(out -> {
                    // Spring runs this lambda later, while it writes the response body; per
                    // FileDownloadDTO the caller closes the content stream, so it is closed here
                    // after the copy.
                    try (InputStream in = file.getContent()) {
                        in.transferTo(out);
                    }
                });
    }

    @Operation(summary = "预览地址（可直接 window.open，由 kkFileView 渲染）")
    @GetMapping("/preview-url")
    public Result<String> previewUrl(@RequestParam("fileId") String fileId) {
        return Result.success(fileApi.getPreviewUrl(fileId));
    }

    @Operation(summary = "删除（逻辑删除）")
    @PostMapping("/delete")
    public Result<Void> delete(@RequestParam("fileId") String fileId) {
        fileApi.delete(fileId);
        return Result.success();
    }

    @Operation(summary = "分片上传-init（带 uploadId 为断点续传，返回已上传分片序号列表）")
    @PostMapping("/multipart/init")
    public Result<MultipartInitDTO> initMultipart(@RequestParam("originalName") String originalName,
                                                  @RequestParam("totalSize") long totalSize,
                                                  @RequestParam("bizDomain") String bizDomain,
                                                  @RequestParam(value = "uploadId", required = false) String uploadId) {
        // A null uploadId starts a new session; a given one resumes that session and reports which
        // chunk numbers are already stored.
        return Result.success(fileApi.initMultipart(originalName, totalSize, bizDomain, uploadId));
    }

    @Operation(summary = "分片上传-上传单片（序号 1 起，非末片大小必须等于 init 下发的分片大小）")
    @PostMapping("/multipart/upload")
    public Result<Void> uploadChunk(@RequestParam("uploadId") String uploadId,
                                    @RequestParam("chunkNo") int chunkNo,
                                    @RequestParam("file") MultipartFile file) throws IOException {
        // The stream is closed after uploadChunk; the part's size is passed with its 1-based chunk
        // number.
        try (InputStream in = file.getInputStream()) {
            fileApi.uploadChunk(uploadId, chunkNo, in, file.getSize());
        }
        return Result.success();
    }

    @Operation(summary = "分片上传-complete（合并并返回文件详情）")
    @PostMapping("/multipart/complete")
    public Result<FileInfoDTO> completeMultipart(@RequestParam("uploadId") String uploadId) {
        return Result.success(fileApi.completeMultipart(uploadId));
    }
}
