/*
 * Boots the file service; also scanning com.crm.base picks up the shared exception handler and any
 * other beans there.
 */
package com.crm.file;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication(scanBasePackages = {"com.crm.file", "com.crm.base"})
public class FileApplication {

    public static void main(String[] args) {
        SpringApplication.run(FileApplication.class, args);
    }
}
