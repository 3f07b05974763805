/*
 * Client for a kkFileView preview service whose base URL comes from the preview section of
 * FileProperties. isAvailable probes that URL with a short GET to decide whether previews can be
 * offered. buildPreviewUrl wraps a presigned download link into the service's onlinePreview
 * address. buildPreviewUrl uses the base URL without checking it, so it depends on the configured
 * value that isAvailable tests.
 */
package com.crm.file.service;

import com.crm.file.config.FileProperties;

import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

@Slf4j
@Component
@RequiredArgsConstructor
public class KkFileViewClient {

    /**
     * Used for both the connect and the read timeout, so a dead service cannot stall the probe for
     * long.
     */
    private static final int PROBE_TIMEOUT_MS = 2000;

    private final FileProperties fileProperties;

    public boolean isAvailable() {
        String base = fileProperties.getPreview().getKkfileviewUrl();
        if (!StringUtils.hasText(base)) {
            return false;
        }
        try {
            HttpURLConnection connection = (HttpURLConnection) URI.create(base).toURL().openConnection();
            try {
                connection.setRequestMethod("GET");
                connection.setConnectTimeout(PROBE_TIMEOUT_MS);
                connection.setReadTimeout(PROBE_TIMEOUT_MS);
                int code = connection.getResponseCode();
                // 2xx and 3xx count as up: 200 or 302 gives true, while 404 or 500 gives false.
                return code >= 200 && code < 400;
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            log.warn("kkFileView 探活失败，url={}，原因：{}", base, e.getMessage());
            return false;
        }
    }

    /** 预签名地址先 Base64 再 URL 编码，作为 onlinePreview 的 url 参数 */
    public String buildPreviewUrl(String presignedUrl) {
        // Base64 keeps the presigned URL's own ? and & inside a single parameter, and URL encoding
        // then escapes the +, / and = that Base64 can emit.
        String base64 = Base64.getEncoder().encodeToString(presignedUrl.getBytes(StandardCharsets.UTF_8));
        String encoded = URLEncoder.encode(base64, StandardCharsets.UTF_8);
        String base = fileProperties.getPreview().getKkfileviewUrl();
        if (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        return base + "/onlinePreview?url=" + encoded;
    }

}
