/*
 * Unchecked exception carrying a numeric code beside its message; the one-argument constructor
 * defaults the code to 500, and subclasses pass their own.
 */
package com.crm.base.domain.exception;

import lombok.Getter;

/** 业务异常，携带错误码 */
@Getter
public class BusinessErrorException extends RuntimeException {

    public static final int CODE_BUSINESS_ERROR = 500;

    private final int code;

    public BusinessErrorException(String message) {
        this(CODE_BUSINESS_ERROR, message);
    }

    public BusinessErrorException(int code, String message) {
        super(message);
        this.code = code;
    }
}
