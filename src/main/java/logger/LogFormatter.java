/*
 * Turns each log record into one text line of local timestamp, level and message.
 */
package logger;

import java.util.logging.Formatter;
import java.util.logging.LogRecord;

public class LogFormatter extends Formatter {

    /**
     * One line a record: "2023-05-01 10:00:00.123 INFO message".
     */
    @Override
    public String format(LogRecord record) {
        // %1$ reuses the millisecond long for date, time and milliseconds; formatMessage fills the
        // record's parameters in.
        return String.format("%1$tF %1$tT.%1$tL %2$s %3$s%n", record.getMillis(), record.getLevel(), formatMessage(record));
    }
}
