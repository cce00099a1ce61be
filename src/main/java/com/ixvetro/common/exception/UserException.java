/*
 * Signals a user or token failure, always with error code 500 and the given message.
 */
package com.ixvetro.common.exception;

public class UserException extends BaseException {

    public UserException(String msg) {
        super(500, msg);
    }

}
