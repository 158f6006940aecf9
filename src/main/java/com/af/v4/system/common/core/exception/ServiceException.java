/*
 * Runtime exception that carries only a message for service-level failures.
 */
package com.af.v4.system.common.core.exception;

public class ServiceException extends RuntimeException {

    public ServiceException(String message) {
        super(message);
    }
}
