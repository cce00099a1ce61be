/*
 * Unchecked exception carrying an error code and a message; the message also goes to the
 * superclass, so getMessage returns the same text as getErrorMessage.
 */
package com.ixvetro.common.exception;

import lombok.Getter;

/**
 * 自定义异常的父类，由 GlobalExceptionHandler 转为失败结果
 */
@Getter
public class BaseException extends RuntimeException {

    private final Integer errorCode;

    private final String errorMessage;

    public BaseException(Integer errorCode, String errorMessage) {
        super(errorMessage);
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }
}
