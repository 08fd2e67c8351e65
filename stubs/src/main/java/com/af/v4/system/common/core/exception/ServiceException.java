package com.af.v4.system.common.core.exception;

/**
 * 替身（stand-in）：af-v4 系统的业务异常，这里只有本模块用到的成员
 */
public class ServiceException extends RuntimeException {

    private final Integer code;

    public ServiceException(String message) {
        this(message, null);
    }

    public ServiceException(String message, Integer code) {
        super(message);
        this.code = code;
    }

    public Integer getCode() {
        return code;
    }
}
