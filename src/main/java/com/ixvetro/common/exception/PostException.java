/*
 * Signals a post-related failure, always with error code 500 and the given message.
 */
package com.ixvetro.common.exception;

public class PostException extends BaseException {

    public PostException(String msg) {
        super(500, msg);
    }
}
