/*
 * A checked exception that carries only a message, no cause.
 */
package exception;

public class IndexLogsException extends Exception {

    public IndexLogsException(String message) {
        super(message);
    }
}
