// Stand-in for the platform's exception type, which no registry serves.
package com.garnedor.hussar.support.exception;

public class HussarException extends RuntimeException {

    public HussarException(String message) {
        super(message);
    }
}
