/*
 * Signals a file-handling failure, always with error code 500 and the given message.
 */
package com.ixvetro.common.exception;

public class FileException extends BaseException {

    public FileException(String msg) {
        super(500, msg);
    }
}
