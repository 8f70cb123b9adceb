/*
 * Unchecked exception that wraps errors raised by stores.
 */
package com.gardatia.emm.framework.flux;

/**
 * 异常。
 */

public class FluxException extends RuntimeException {
    public FluxException(String detailMessage) {
        super(detailMessage);
    }

    public FluxException(Throwable detailMessage) {
        super(detailMessage);
    }

    /**
     * The Throwable is the cause and the String is the message; they are passed to super as
     * message first, then cause.
     */
    public FluxException(Throwable detailMessage, String message) {
        super(message, detailMessage);
    }
}
