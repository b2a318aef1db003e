/*
 * Checked exception that carries a category from the errors enum alongside its message, set once
 * at construction.
 */
package de.obbelix.TUCMensa;

public class CustomException extends Exception {
    private final errors errorCode;

    public enum errors {
        PARSE_ERROR, IO_ERROR, URL_MALFORMED, CONNECTION_ERROR, DATA_MALFORMED, NO_CONTENT
    }

    public CustomException(String message, errors errorCode) {
        super(message);
        this.errorCode = errorCode;
    }
}
