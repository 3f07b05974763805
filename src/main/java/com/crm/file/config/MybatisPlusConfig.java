/*
 * Registers the library's shared default identifier generator instance as a Spring bean, so any
 * component can inject it to draw ids before a row is written.
 */
package com.crm.file.config;

import com.baomidou.mybatisplus.core.incrementer.DefaultIdentifierGenerator;
import com.baomidou.mybatisplus.core.incrementer.IdentifierGenerator;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class MybatisPlusConfig {

    /** 雪花算法 id 生成器，FileApiImpl 用它预先分配 fileId */
    @Bean
    public IdentifierGenerator identifierGenerator() {
        return DefaultIdentifierGenerator.getInstance();
    }
}
