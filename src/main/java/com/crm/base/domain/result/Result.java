/*
 * Response envelope built by controllers and the exception handler: code 200 with message
 * "success" on success, or a caller-chosen code and message with null data on failure.
 */
package com.crm.base.domain.result;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** 统一响应信封：code、message、data */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class Result<T> {

    public static final int CODE_SUCCESS = 200;

    private int code;
    private String message;
    private T data;

    public static <T> Result<T> success() {
        return success(null);
    }

    public static <T> Result<T> success(T data) {
        return new Result<>(CODE_SUCCESS, "success", data);
    }

    public static <T> Result<T> fail(int code, String message) {
        return new Result<>(code, message, null);
    }
}
