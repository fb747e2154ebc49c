package sydavex;

import org.apache.log4j.RollingFileAppender;

/**
 * Customized RollingFileAppender.
 * This appender flushes the log file after the header is written.
 */
public final class ITRollingFileAppender extends RollingFileAppender {

  /**
   * Writes the header, then flushes it.
   */
  protected void writeHeader() {
    super.writeHeader();
    // Flushing makes the header reach the file at once. qw is null before a writer exists, so the
    // flush is skipped then.
    if (qw != null) {
        qw.flush();
    }
  }
    
}
