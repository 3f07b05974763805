/*
 * Business exception with code 404; the handler returns it as a failed Result envelope.
 */
package com.crm.base.domain.exception;

/** 资源不存在 */
public class ResourceNotExistException extends BusinessErrorException {

    public static final int CODE_RESOURCE_NOT_EXIST = 404;

    public ResourceNotExistException(String message) {
        super(CODE_RESOURCE_NOT_EXIST, message);
    }
}
