/*
 * Renders each record as a dd.MM.yyyy HH:mm:ss timestamp, then ": ", then the raw message
 * unformatted, ending with CRLF.
 */
package hr.selsano.optimacentrix.logger;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

public class LogFormatter extends Formatter {
  
  @Override
  public String format(LogRecord record) {
    SimpleDateFormat formatter = new SimpleDateFormat ("dd.MM.yyyy HH:mm:ss");
    Date date = new Date(record.getMillis());
    String strDate = formatter.format(date);
    return (strDate + ": " + record.getMessage() + "\r\n");
  }
}
