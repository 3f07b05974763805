/*
 * Business exception with code 400, matching the handler's code for absent request parameters.
 */
package com.crm.base.domain.exception;

/** 缺少必要参数 */
public class MissingParameterException extends BusinessErrorException {

    public static final int CODE_MISSING_PARAMETER = 400;

    public MissingParameterException(String message) {
        super(CODE_MISSING_PARAMETER, message);
    }
}
