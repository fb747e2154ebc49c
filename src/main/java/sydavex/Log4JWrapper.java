/*
 * Routes application messages to log4j, choosing the root level from the system property
 * its.logging.mode before loading log4j.xml. Each write method sends to a logger named after the
 * calling class. Depending on volatile flags set through setters, it also sends to fixed ERROR,
 * EXCEPTION, INFO and CONSOLE loggers. All flags start false, so until setters run, errors,
 * exceptions and warnings reach only the per-class logger, and information and debug messages are
 * dropped. Debug output is further filtered by a clamped numeric threshold.
 */
package sydavex;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Locale;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.xml.DOMConfigurator;

public class Log4JWrapper
{
    private final Logger errorLogger;
    private final Logger exceptionLogger;
    private final Logger infoLogger;
    private final Logger consoleLogger;

    private volatile boolean createDebugLog;
    private volatile boolean createErrorLog;
    private volatile boolean createExceptionLog;
    private volatile boolean createInformationLog;
    private volatile boolean consoleOutputTurnedOn;
    private volatile int     m_debug_level;

    public Log4JWrapper(String logDirectory)
    {

        // The derived level is published as its.logging.level before configure runs, so the
        // configuration loaded next can read it; an unknown mode makes the constructor throw
        // IllegalArgumentException.
        System.setProperty("its.logging.level", loggingLevel(System.getProperty("its.logging.mode", "Normal")).toString());

        // A relative path, resolved against the process's working directory.
        DOMConfigurator.configure("log4j.xml");

        errorLogger     = Logger.getLogger("ERROR");
        exceptionLogger = Logger.getLogger("EXCEPTION");
        infoLogger      = Logger.getLogger("INFO");
        consoleLogger   = Logger.getLogger("CONSOLE");
    }

    /**
     * Matching trims and upper-cases with the ROOT locale, so " debug " yields Level.DEBUG; null
     * or any other word throws IllegalArgumentException.
     */
    public static Level loggingLevel(String loggingLevel)
    {
        if (loggingLevel == null)
        {
            throw new IllegalArgumentException("Logging mode is required.");
        }

        switch (loggingLevel.trim().toUpperCase(Locale.ROOT))
        {
            case "ERRORSONLY":
                return Level.ERROR;
            case "IMPORTANT":
                return Level.WARN;
            case "NORMAL":
                return Level.INFO;
            case "DEBUG":
                return Level.DEBUG;
            case "TRACE":
                return Level.TRACE;
            default:
                throw new IllegalArgumentException("Use ErrorsOnly, Important, Normal, Debug or Trace.");
        }
    }

    /**
     * The per-class logger always receives the error; the text is trimmed, so null text throws
     * NullPointerException.
     */
    public void writeToErrorFile(int debugLevel, String lead, String className, String errorText)
    {
        Logger.getLogger(className).error(errorText.trim());
        if(createErrorLog)
        {
            errorLogger.error(errorText.trim());
        }
        if (consoleOutputTurnedOn)
        {
            consoleLogger.error(errorText.trim());
        }
    }

    public void writeToExceptionFile(
            Exception e,
            int debugLevel,
            String lead,
            String className,
            String errorText)
    {
        Logger.getLogger(className).error(errorText.trim(),e);
        if(createExceptionLog)
        {
            exceptionLogger.error(errorText.trim(),e);
        }
        if(consoleOutputTurnedOn)
        {
            consoleLogger.error(errorText.trim(),e);
        }
    }

    public void writeToWarningFile(String className, String warningText)
    {
        Logger.getLogger(className).warn(warningText.trim());
    }

    /**
     * The per-class copy is written only when at least one of the information or console flags is
     * on.
     */
    public void writeToInformationFile(int debugLevel, String lead, String className, String infoText)
    {
        if(createInformationLog)
        {
            infoLogger.info(infoText.trim());
        }
        if(consoleOutputTurnedOn)
        {
            consoleLogger.info(infoText.trim());
        }
        if(createInformationLog || consoleOutputTurnedOn)
        {
            Logger.getLogger(className).info(infoText.trim());
        }
    }

    public void writeToDebugFile(int debugLevel, String lead, String className, String debugText)
    {
        // Calls whose level is below the threshold are dropped. Example: with threshold 2, a
        // level-0 call is ignored; with the default threshold 0, it is logged at TRACE, and levels
        // above 0 at DEBUG.
        if (debugLevel < m_debug_level)
        {
            return;
        }
        Level        debugLogLevel = debugLevel == 0 ? Level.TRACE : Level.DEBUG;
        Logger logger = Logger.getLogger(className);

        // The isEnabledFor check lets the log4j configuration still suppress TRACE or DEBUG output
        // even when the flag is on.
        if (createDebugLog && logger.isEnabledFor(debugLogLevel))
        {
            logger.log(debugLogLevel,debugText.trim());
        }
        if (consoleOutputTurnedOn && consoleLogger.isEnabledFor(debugLogLevel))
        {
            consoleLogger.log(debugLogLevel,debugText.trim());
        }
    }

    public int  getDebug_level()
    {
        return m_debug_level;
    }

    public void setDebug_level(int debug_level)
    {
        // Clamped to 0 through 10, so 15 stores 10 and -3 stores 0.
        this.m_debug_level = Math.max(0, Math.min(10, debug_level));
    }


    public void setDebugLogFlag(boolean debugLogFlag)
    {
        this.createDebugLog = debugLogFlag;
    }

    public void setConsoleOutputTurnedOn(boolean consoleOutputTurnedOn)
    {
        this.consoleOutputTurnedOn = consoleOutputTurnedOn;
    }

    public void setErrorLogFlag(boolean errorLogFlag)
    {
        this.createErrorLog = errorLogFlag;
    }

    public void setInformationLogFlag(boolean informationLogFlag)
    {
        this.createInformationLog = informationLogFlag;
    }

    public void setExceptionLogFlag(boolean exceptionLogFlag)
    {
        this.createExceptionLog = exceptionLogFlag;
    }

    public boolean isConsoleOutputTurnedOn()
    {
        return consoleOutputTurnedOn;
    }

    /**
     * Returns the same text printStackTrace would print, including causes.
     */
    public String convertStackTraceToString(
            Throwable cause)
    {
        StringWriter stringWriter = new StringWriter();
        PrintWriter  printWriter  = new PrintWriter(stringWriter);

        cause.printStackTrace(printWriter);

        return stringWriter.toString();
    }

    /**
     * Maps 0–1 and negatives to DEBUG, 2–3 to INFO, 4–5 to WARN, 6–8 to ERROR, and 9 or more to
     * FATAL, returned as a level name rather than a Level object.
     */
    public String convertLegacyLevelToLog4j(int oldLevel)
    {
        String newLevel;

        if (oldLevel < 2)
        {
            newLevel = "DEBUG";
        }
        else if (oldLevel < 4)
        {
            newLevel = "INFO";
        }
        else if (oldLevel < 6)
        {
            newLevel = "WARN";
        }
        else if (oldLevel < 9)
        {
            newLevel = "ERROR";
        }
        else
        {
            newLevel = "FATAL";
        }
        return newLevel;
    }

}
