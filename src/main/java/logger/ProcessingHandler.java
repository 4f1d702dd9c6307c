/*
 * isLoggable applies the handler's level and filter before anything is printed; flush and close
 * both only flush System.out, which stays open.
 */
package logger;

import java.util.logging.Handler;
import java.util.logging.LogRecord;

/**
 * Writes each record, formatted by LogFormatter, to standard output.
 */
public class ProcessingHandler extends Handler {

    /**
     * Fixed at construction; publish ignores any formatter set through setFormatter.
     */
    private final LogFormatter formatter = new LogFormatter();

    @Override
    public void publish(LogRecord record) {
        if (isLoggable(record)) {
            System.out.print(formatter.format(record));
        }
    }

    @Override
    public void flush() {
        System.out.flush();
    }

    @Override
    public void close() {
        flush();
    }
}
