package sydavex;

import org.apache.log4j.PatternLayout;

/*
 * Pattern layout whose header is the text built by
 * ITReleaseAndBuildInformation.logFileHeader(), followed by a line separator.
 */

public final class ITLogLayout extends PatternLayout
{
    public String getHeader()
    {
        // The separator keeps the first log entry off the header line.
        return (ITReleaseAndBuildInformation.logFileHeader() + System.lineSeparator());
    }
}
