/*
 * Turns any BaseException thrown from a web handler into a failed Result carrying that exception's
 * error code and message. Only the class name and message are logged at error level; the full
 * stack trace appears only when debug logging is on.
 */
package com.ixvetro.common.advice;

import com.ixvetro.common.domain.Result;
import com.ixvetro.common.exception.BaseException;

import lombok.extern.slf4j.Slf4j;

import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;

@Slf4j
@RestControllerAdvice
public class GlobalExceptionHandler {
    @ExceptionHandler(BaseException.class)
    public Object handleBadRequestException(BaseException e) {
        log.error("自定义异常 -> {} , 异常原因：{}  ", e.getClass().getName(), e.getMessage());
        log.debug("", e);
        return Result.fail(e.getErrorCode(),e.getErrorMessage());
    }
}
