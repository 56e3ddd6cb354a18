/*
 * Lists device error kinds, each with a numeric code and a fixed message. The message doubles as
 * the IOException text, so errors travel as exceptions and are recovered by matching that text.
 */
package com.beldaza.devices;

public enum SimpleIPError {
    NONE(-1, ""),
    UNKNOWN(0, "An unknown error occurred"),
    WRONG_DATETIME(1, "Date/Time error"),
    SYNCHRONIZATION(2, "Synchronization error"),
    WRONG_PASSWORD(3, "The password is incorrect"),
    BUSY(4, "Another client locked the device"),
    CLOSED(5, "Connection is closed"),
    DATA_LIMIT(6, "Data size limit reached"),
    TIMEOUT(7, "Connection timeout");

    private final int code;
    private final String message;

    private SimpleIPError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    /**
     * An unmatched code, such as 9, gives NONE.
     */
    static SimpleIPError fromCode(int code) {
        for (SimpleIPError value : SimpleIPError.values()) {
            if (value.getCode() == code) {
                return value;
            }
        }
        return SimpleIPError.NONE;
    }

    /**
     * A null message gives NONE, but any unmatched text gives UNKNOWN. Matching is exact, so
     * "Connection timeout" yields TIMEOUT while "connection timeout" yields UNKNOWN.
     */
    static SimpleIPError fromMessage(String message) {
        if (message != null) {
            for (SimpleIPError value : SimpleIPError.values()) {
                if (value.getMessage().equals(message)) {
                    return value;
                }
            }
            return SimpleIPError.UNKNOWN;
        }
        return SimpleIPError.NONE;
    }
}
