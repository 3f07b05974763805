/*
 * Builds the RedisTemplate the file service injects, storing plain string keys and JSON values.
 */
package com.crm.file.config;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.serializer.GenericJackson2JsonRedisSerializer;
import org.springframework.data.redis.serializer.StringRedisSerializer;

@Configuration
public class RedisConfig {

    /**
     * 值以带类名的 JSON 存储，读回时仍是原类型（UploadSession 未实现 Serializable）
     */
    @Bean
    public RedisTemplate<String, Object> redisTemplate(RedisConnectionFactory connectionFactory) {
        RedisTemplate<String, Object> template = new RedisTemplate<>();
        template.setConnectionFactory(connectionFactory);
        // String keys stay readable and are addressed as a fixed prefix plus an id, as the
        // upload-session key is formed.
        template.setKeySerializer(new StringRedisSerializer());
        // Only plain values get the JSON serializer; hash keys and hash values keep the template's
        // default serializer.
        template.setValueSerializer(new GenericJackson2JsonRedisSerializer());
        return template;
    }
}
