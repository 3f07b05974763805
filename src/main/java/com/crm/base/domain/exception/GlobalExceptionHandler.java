/*
 * Turns exceptions thrown from controllers into Result envelopes instead of error pages, so
 * callers read the outcome from the envelope's code field rather than the HTTP status.
 */
package com.crm.base.domain.exception;

import com.crm.base.domain.result.Result;

import lombok.extern.slf4j.Slf4j;

import org.springframework.web.bind.MissingServletRequestParameterException;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;
import org.springframework.web.multipart.support.MissingServletRequestPartException;

/** 将异常统一转换为 Result 信封 */
@Slf4j
@RestControllerAdvice
public class GlobalExceptionHandler {

    /**
     * Spring picks the most specific handler, so subclasses such as MissingParameterException and
     * ResourceNotExistException land here too and keep their own code.
     */
    @ExceptionHandler(BusinessErrorException.class)
    public Result<Void> handleBusinessError(BusinessErrorException e) {
        return Result.fail(e.getCode(), e.getMessage());
    }

    /**
     * Spring raises these when a required request parameter or multipart part is absent; mapping
     * them to 400 matches the code MissingParameterException carries.
     */
    @ExceptionHandler({MissingServletRequestParameterException.class, MissingServletRequestPartException.class})
    public Result<Void> handleMissingParameter(Exception e) {
        return Result.fail(MissingParameterException.CODE_MISSING_PARAMETER, e.getMessage());
    }

    /**
     * Catch-all for anything not matched above: the cause is logged with its stack trace and a
     * fixed generic message is returned to the client.
     */
    @ExceptionHandler(Exception.class)
    public Result<Void> handleException(Exception e) {
        log.error("请求处理异常", e);
        return Result.fail(BusinessErrorException.CODE_BUSINESS_ERROR, "系统异常，请稍后重试");
    }
}
