// Stand-in for the platform's argument exception, which carries an error code and its arguments.
package com.veldevel.ocp.core.exception;

import com.veldevel.ocp.core.i18n.ErrorCodes;

import java.util.Arrays;

import lombok.Getter;

@Getter
public class IllegalArgumentException extends RuntimeException {

    private final ErrorCodes errorCode;

    public IllegalArgumentException(ErrorCodes errorCode, Object... args) {
        super(errorCode.name() + Arrays.toString(args));
        this.errorCode = errorCode;
    }
}
