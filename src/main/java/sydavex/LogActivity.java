/*
 * Writes timestamped text entries to four sibling log files (debug, error, exception and
 * information) that share one base path. The constructor derives that base from the given name,
 * renames any existing files with that base to time-stamped copies, and starts fresh files with a
 * STARTED marker. Each write method then reopens its file in append mode for a single entry and
 * closes it again. Flags for debug, error and information decide whether entry text reaches those
 * files, and a shared level drops low-priority debug and information entries. Error and exception
 * entries are also copied into the debug log, and all write methods are synchronized on the
 * instance so that concurrent callers do not interleave entries.
 */
package sydavex;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class LogActivity  {
	
	/**
	 * fileNameWithoutExt is the base that every write method appends its suffix to, and it is
	 * assigned only near the end of the constructor. defaultFileNameWithoutExt replaces empty,
	 * blank or ".."-prefixed names.
	 */
	private  String fileNameWithoutExt = null, defaultFileNameWithoutExt = "STPersistentChat";

	/**
	 * All four flags start false. Until the setters are called, the log files are still created
	 * and marked, but debug, error and information writes put no entry text into them.
	 */
	private boolean createDebugLog = false;
	private boolean createErrorLog = false;
	private boolean createExceptionLog = false;
	private boolean createInformationLog = false;
	/**
	 * These names are recorded by the constructor for the getters. The write methods build their
	 * paths from fileNameWithoutExt and do not read these fields.
	 */
	private String m_debug_log, m_error_log, m_exception_log, m_information_log;
	/**
	 * This is the minimum priority for debug and information entries. setDebug_level keeps it
	 * within 0..10, and the starting value of 0 lets every non-negative priority through.
	 */
	private int m_debug_level = 0;
	private boolean consoleOutputTurnedOn = false;
	/**
	 * The working directory is read once at construction and is used as the base directory when
	 * the given name starts with "..".
	 */
	private String currentDirectory = null;
	
	/**
	 * Raised by createLogFile when createNewFile reports failure, and by the constructor when the
	 * parent directory of the log files is missing.
	 */
	public static class fileLogProblemException extends Exception {
        public fileLogProblemException() {}
        public fileLogProblemException(String message) {
           super(message);
        }
	}
	
	public LogActivity(String fileToBuildFrom) throws java.io.IOException,fileLogProblemException {
		
		if (fileToBuildFrom.equals("")) fileToBuildFrom=defaultFileNameWithoutExt;
		
		fileNameWithoutExt = fileToBuildFrom;
		SimpleDateFormat dateFormatter = new SimpleDateFormat("MMM_dd_yyyy_HH_mm_ss_SS");
		Date rotationDate = new Date();
		String baseFileName = null, logFormattedFileName=null, logDirPath = null;
		String previousFileName = null;
		
		currentDirectory = System.getProperty("user.dir");
		// A name starting with ".." is discarded entirely. For example, "../x.log" becomes the
		// default name inside the working directory, giving "<user.dir>/STPersistentChat".
		if (fileNameWithoutExt.startsWith("..") ) {
			baseFileName = currentDirectory + File.separatorChar + defaultFileNameWithoutExt;
			previousFileName = baseFileName + ".temp";
		}
		else {
			// The base is the text before the first dot anywhere in the path. For example,
			// "logs/chat.log" gives "logs/chat", while "./chat.log" gives an empty base that is
			// replaced by the default name further down.
			int extensionPos = fileToBuildFrom.indexOf('.', 0);
			if (extensionPos != -1)  {
				baseFileName = fileToBuildFrom.substring(0,extensionPos);
			}
			else
				baseFileName = fileToBuildFrom;
			
			// No file with this ".temp" name is created. The name only serves to find the parent
			// directory of the log files.
			previousFileName = baseFileName + ".temp";
		}
		
		File previousTemp= new File(previousFileName);
		logDirPath = previousTemp.getParent();
		// A bare name has no parent (null) and skips this check, so its files go into the working
		// directory.
		if (logDirPath != null  && !new File(logDirPath).exists() ) {

			// Every path through this branch ends in an exception, either from createLogFile or
			// from the throw below. No rotation happens here, and the write methods' base is not
			// set by this branch.
			logFormattedFileName = baseFileName;
			String logFile = logFormattedFileName + ".debug_log";
			setDebug_log(logFile);
			createLogFile(logFile);
			
			logFile = logFormattedFileName + ".error_log";
			setError_log(logFile);
			createLogFile(logFile);
			
			logFile = logFormattedFileName + ".exception_log";
			setException_log(logFile);
			createLogFile(logFile);
			logFile = logFormattedFileName + ".information_log";
			setInformation_log(logFile);
			createLogFile(logFile);

			fileNameWithoutExt = logFormattedFileName;
			throw new fileLogProblemException("log directory path [ " + logDirPath + " ] does not exist");
			
		}
		
		logFormattedFileName = null;
		
		// This is where the empty base from a name like "./chat.log" falls back to the default
		// name.
		if (baseFileName == null || baseFileName.equals("") || baseFileName.startsWith(" ")) baseFileName = defaultFileNameWithoutExt; 
		
		String logFile = baseFileName + ".debug_log";
		// Rotation renames an existing file to its name plus "_" plus the stamp, e.g.
		// "logs/chat.debug_log" becomes "logs/chat.debug_log_<MMM_dd_yyyy_HH_mm_ss_SS>". All four
		// files share rotationDate, so one start produces matching stamps. If no old file exists,
		// the rename fails quietly and createLogFile makes a new file. If the rename fails while
		// the file still exists, createLogFile appends to it instead.
		renameLogFile(logFile, this.getFormatedFilename(dateFormatter, rotationDate,logFile));
		setDebug_log(logFile);
		createLogFile(logFile);
		
		logFile = baseFileName + ".error_log";
		renameLogFile(logFile, this.getFormatedFilename(dateFormatter, rotationDate,logFile));
		setError_log(logFile);
		createLogFile(logFile);
		
		logFile = baseFileName + ".exception_log";
		renameLogFile(logFile, this.getFormatedFilename(dateFormatter, rotationDate,logFile));
		setException_log(logFile);
		createLogFile(logFile);
		
		logFile = baseFileName + ".information_log";
		renameLogFile(logFile, this.getFormatedFilename(dateFormatter, rotationDate,logFile));
		setInformation_log(logFile);
		createLogFile(logFile);
		
		// Only after all four files exist does the base become the one that the write methods use.
		fileNameWithoutExt = baseFileName;
	}

	public void setDebugLogFlag(boolean createFlag) {
		this.createDebugLog = createFlag;
	}
	
	public void setConsoleOutputTurnedOn(boolean val) {
		this.consoleOutputTurnedOn = val;
	}

	public void setErrorLogFlag(boolean createFlag) {
		this.createErrorLog = createFlag;
	}

	public void setInformationLogFlag(boolean createFlag) {
		this.createInformationLog = createFlag;
	}
	
	
	public void setExceptionLogFlag(boolean createFlag) {
		this.createExceptionLog = createFlag;
	}
	
	/**
	 * An existing file gets an ENDED marker followed by a STARTED marker, both carrying the same
	 * time. A new file gets only the STARTED marker. If createNewFile returns false, meaning the
	 * file appeared in the meantime, this throws fileLogProblemException.
	 */
	public void createLogFile(String fileName) throws java.io.IOException,fileLogProblemException {
		
		// create an object that represents the log file
		File logObject 		= null;
		int bytesWritten 	= 0;
		int area 			= 0;
		
		logObject = new File(fileName);
		Date now = new Date();
		String nowAsString = now.toString() + " ";
		String startString = "**************************** STARTED LOGGING ON " + nowAsString + "****************************";
		String endString   = "****************************  ENDED LOGGING ON " + nowAsString + "****************************";

		boolean 		fileExists=logObject.exists();
		if( fileExists )  {

			BufferedWriter writer = new BufferedWriter(new FileWriter(fileName, true));
			// WRITE CHARACTERS TO THE SEGMENT LOG FILE
		    writer.write('\n');
		    writer.write(endString);
			writer.write('\n');
		    writer.write(startString);
			writer.write('\n');

			// FLUSH THE WRITTEN INFORMATION
			writer.flush();

			// CLOSE THE LOG FILE
		    writer.close();
		} 
		else {
			System.out.println("creating file:" + fileName);
		    boolean success = logObject.createNewFile();
		    if (success) {
		    	BufferedWriter writer = new BufferedWriter(new FileWriter(fileName, true));
				// WRITE CHARACTERS TO THE LOG FILE
			    writer.write('\n');
				writer.write(startString);
				writer.write('\n');
	
				// FLUSH THE WRITTEN INFORMATION
				writer.flush();
	
				// CLOSE THE LOG FILE
			    writer.close();
		    }
		    else  {
		    	throw new fileLogProblemException("Failed creating new log file [ " + fileName + " ");
		    }
	    }

	}

	/**
	 * The entry has the layout "<date> <modifier>  - <text> [ <module>]  [<thread>] " and is
	 * preceded by a newline in the file. There is no priority check here, and the file is opened
	 * (or created with a header) even when the error flag is off. The same text is then passed to
	 * writeToDebugFile with the same priority, so the level filter applies only to that copy.
	 */
	synchronized public void writeToErrorFile(int priority, String modifier, String moduleName, String errorString) {

		StringBuffer error = new StringBuffer();
		error.append(new Date().toString());
		error.append(" ");
		error.append(modifier);
		error.append(" ");
		error.append(" - ");
		error.append(errorString);
		error.append(" ");
		error.append("[ ");
		error.append(moduleName);
		error.append("] ");
		error.append(" [");
		error.append(Thread.currentThread().getName());
		error.append("] ");
		
		String logfile = currentDirectory + File.separatorChar + defaultFileNameWithoutExt + ".error_log";
		
		BufferedWriter writer = null;
		int bytesWritten = 0;
		File logObject = null;			
		try {    
			// REOPEN THE FILE AND APPEND THE ERROR
			logObject = new File(fileNameWithoutExt + ".error_log");
			
			boolean 		fileExists=logObject.exists();

			if( fileExists )  {

				writer = new BufferedWriter(new FileWriter(fileNameWithoutExt + ".error_log", true));
				if (this.createErrorLog)  {
				    writer.write('\n');
					writer.write(error.toString());
				}
				if (this.consoleOutputTurnedOn) System.out.println(error);
			    writer.close();
			} 
			else {
			    boolean success = logObject.createNewFile();
			    if (success) {
			    	// Headers written here use Date.toGMTString, while entries use Date.toString,
			    	// so the two timestamps in one file differ in format.
			    	String now = new Date().toGMTString() + " ";
					String startString = "**************************** STARTED LOGGING ON " + now +  "****************************";
					String endString   = "****************************  ENDED LOGGING ON " + now+  "****************************";
	
					writer = new BufferedWriter(new FileWriter(fileNameWithoutExt + ".error_log", true));
					// WRITE CHARACTERS TO THE LOG FILE
				    writer.write('\n');
					writer.write(startString);
					if (this.createErrorLog)  {
					    writer.write('\n');
						writer.write(error.toString());
					}
					if (this.consoleOutputTurnedOn) System.out.println(error);
	
				    writer.close();
			    }
		    }
			// This call re-enters this object's monitor, which Java allows because the thread
			// already holds it. An IOException caught below skips this debug copy, because control
			// jumps past it.
			this.writeToDebugFile(priority, modifier, moduleName, errorString);
		}
		catch( IOException ioe ) {
		}
	}
		

	/**
	 * The entry text is followed by the full stack trace. No flag is consulted before writing, so
	 * exception entries always reach the file.
	 */
	synchronized public void writeToExceptionFile(Exception exceptionThrown, int priority, String modifier, String moduleName, String errorString) {
		StringBuffer error = new StringBuffer();
		error.append(new Date().toString());
		error.append(" ");
		error.append(modifier);
		error.append(" ");
		error.append(" - ");
		error.append(errorString + convertStackTraceToString(exceptionThrown));
		error.append(" ");
		error.append("[ ");
		error.append(moduleName);
		error.append("] ");
		error.append(" [");
		error.append(Thread.currentThread().getName());
		error.append("] ");
		
		String logfile = currentDirectory + File.separatorChar + defaultFileNameWithoutExt + ".exception_log";
		
		BufferedWriter writer = null;
		int bytesWritten = 0;
		File logObject = null;			
		try {    
			// REOPEN THE FILE AND APPEND THE ERROR
			logObject = new File(fileNameWithoutExt + ".exception_log");
			
			boolean 		fileExists=logObject.exists();

			if( fileExists )  {

				writer = new BufferedWriter(new FileWriter(fileNameWithoutExt + ".exception_log", true));
			    writer.write('\n');
				writer.write(error.toString());
				// In this branch the entry goes to standard output whatever the console flag is.
				// In the branch for a new file, it is printed only when console output is on.
				System.out.println(error);
			    writer.close();
			} 
			else {
			    boolean success = logObject.createNewFile();
			    if (success) {
			    	String now = new Date().toGMTString() + " ";
					String startString = "**************************** STARTED LOGGING ON " + now +  "****************************";
					String endString   = "****************************  ENDED LOGGING ON " + now+  "****************************";
	
					writer = new BufferedWriter(new FileWriter(fileNameWithoutExt + ".exception_log", true));
					// WRITE CHARACTERS TO THE LOG FILE
				    writer.write('\n');
					writer.write(startString);
					writer.write('\n');
					writer.write(error.toString());
					if (this.consoleOutputTurnedOn) System.out.println(error);
					
	
				    writer.close();
			    }
		    }
			// The debug copy carries the stack trace too, and it is subject to the debug level
			// filter and the debug flag.
			this.writeToDebugFile(priority, modifier, moduleName, errorString + convertStackTraceToString(exceptionThrown));
		}
		catch( IOException ioe ) {
			
		}
	}
	
		

	synchronized public void writeToInformationFile(int priority, String modifier, String moduleName, String infoString) {
		
		// For example, with the level set to 5, priority 4 is dropped and priority 5 is written.
		if( priority < m_debug_level ) {
			return;
		}
		StringBuffer entry = new StringBuffer();
		entry.append(new Date().toString());
		entry.append(" ");
		entry.append(modifier);
		entry.append(" ");
		entry.append(" - ");
		entry.append(infoString);
		entry.append(" ");
		entry.append("[ ");
		entry.append(moduleName);
		entry.append("] ");
		entry.append(" [");
		entry.append(Thread.currentThread().getName());
		entry.append("] ");
		
		String logfile = currentDirectory + File.separatorChar + defaultFileNameWithoutExt + ".information_log";
		
		BufferedWriter writer = null;
		int bytesWritten = 0;
		File logObject = null;			
		try {    
			// REOPEN THE FILE AND APPEND THE ERROR
			logObject = new File(fileNameWithoutExt + ".information_log");
			
			boolean 		fileExists=logObject.exists();

			if( fileExists )  {

				writer = new BufferedWriter(new FileWriter(fileNameWithoutExt + ".information_log", true));
				if (this.createInformationLog)  {
				    writer.write('\n');
					writer.write(entry.toString());
				}
			    writer.close();
			} 
			else {
				System.out.println("creating file:" + logfile);
			    boolean success = logObject.createNewFile();
			    if (success) {
			    	String now = new Date().toGMTString() + " ";
					String startString = "**************************** STARTED LOGGING ON " + now +  "****************************";
					String endString   = "****************************  ENDED LOGGING ON " + now+  "****************************";
	
					writer = new BufferedWriter(new FileWriter(fileNameWithoutExt + ".information_log", true));
					// WRITE CHARACTERS TO THE LOG FILE
				    writer.write('\n');
					writer.write(startString);
					if (this.createInformationLog)  {
					    writer.write('\n');
						writer.write(entry.toString());
					}
					
	
				    writer.close();
			    }
		    }
		}
		catch( IOException ioe ) {

			// Failures are reported at priority 10, which always passes the filter because
			// setDebug_level caps the level at 10. Any IOException inside that debug write is
			// dropped there.
			this.writeToDebugFile(10, modifier, "LogActivity  ", "IOException Error writing to Information File: " + ioe.toString());
		}
		
		catch (Exception e)  {
			this.writeToDebugFile(10, modifier, "LogActivity  ", "Error writing to Information File: " + e.toString());
		}

	}
	

	synchronized  public void writeToDebugFile(int priority, String modifier, String moduleName, String debugString) {
		
		// This uses the same level filter as information entries. It also decides whether copies
		// forwarded from the error and exception methods are kept.
		if( priority < m_debug_level ) {
			return;
		}
		StringBuffer entry = new StringBuffer();
		entry.append(new Date().toString());
		entry.append(" ");
		entry.append(modifier);
		entry.append(" ");
		entry.append(" - ");
		entry.append(debugString);
		entry.append(" ");
		entry.append("[ ");
		entry.append(moduleName);
		entry.append("] ");
		entry.append(" [");
		entry.append(Thread.currentThread().getName());
		entry.append("] ");
		
		String logfile = currentDirectory + File.separatorChar + defaultFileNameWithoutExt + ".debug_log";
		
		BufferedWriter writer = null;
		int bytesWritten = 0;
		File logObject = null;			
		try {    
			// REOPEN THE FILE AND APPEND THE ERROR
			logObject = new File(fileNameWithoutExt + ".debug_log");
			
			boolean 		fileExists=logObject.exists();

			if( fileExists )  {

				writer = new BufferedWriter(new FileWriter(fileNameWithoutExt + ".debug_log", true));
				// The writer is opened even when the debug flag is off, so only the entry text
				// depends on the flag, not the file access.
				if (this.createDebugLog)  {
				    writer.write('\n');
					writer.write(entry.toString());
					
				}
				if (this.consoleOutputTurnedOn) System.out.println(entry);
			    writer.flush();
			    writer.close();
			} 
			else {
			    boolean success = logObject.createNewFile();
			    if (success) {
			    	String now = new Date().toGMTString() + " ";
					String startString = "**************************** STARTED LOGGING ON " + now +  "****************************";
					String endString   = "****************************  ENDED LOGGING ON " + now+  "****************************";
	
					writer = new BufferedWriter(new FileWriter(fileNameWithoutExt + ".debug_log", true));
					// WRITE CHARACTERS TO THE LOG FILE
				    writer.write('\n');
					writer.write(startString);
					if (this.createDebugLog)  {
					    writer.write('\n');
						writer.write(entry.toString());
					}
					if (this.consoleOutputTurnedOn) System.out.println(entry);
				    writer.flush();
				    writer.close();
			    }
		    }
		}
		catch( IOException ioe ) {

		}
	}
	
	/**
	 * The result is the given name plus "_" plus the formatted date. With the constructor's
	 * pattern, a rotated name ends in month, day, year, hours, minutes, seconds and milliseconds
	 * joined by underscores.
	 */
	private String getFormatedFilename(SimpleDateFormat dateFormatter, Date dt, String filenameToBuild){
	      
		
		StringBuffer formattedFileName = new StringBuffer(filenameToBuild);
	      
		formattedFileName.append("_");
		formattedFileName.append(dateFormatter.format(dt));
	      
		return formattedFileName.toString();

	}
	
	private void renameLogFile(String existingFileName, String newFileName){
	      
	      File file = new File(existingFileName);
	      File newFile = new File(newFileName);
	      // The result of renameTo is discarded. When the source file does not exist, it returns
	      // false and the constructor carries on to create a fresh file.
	      boolean success = file.renameTo(newFile);
	      if (success) {
	         // The file was moved successfully
	      } else {
	         // The file was not moved
	      }
	}

	/**
	 * @return the m_debug_log
	 */
	public String getDebug_log() {
		return m_debug_log;
	}

	/**
	 * @param debugLog the m_debug_log to set
	 */
	public void setDebug_log(String debugLog) {
		this.m_debug_log = debugLog;
	}

	/**
	 * @return the m_error_log
	 */
	public String getError_log() {
		return m_error_log;
	}

	/**
	 * @param errorLog the m_error_log to set
	 */
	public void setError_log(String errorLog) {
		this.m_error_log = errorLog;
	}

	/**
	 * @return the m_exception_log
	 */
	public String getException_log() {
		return m_exception_log;
	}

	/**
	 * @param exceptionLog the m_exception_log to set
	 */
	public void setException_log(String exceptionLog) {
		this.m_exception_log = exceptionLog;
	}

	/**
	 * @return the m_information_log
	 */
	public String getInformation_log() {
		return m_information_log;
	}

	/**
	 * @param informationLog the m_information_log to set
	 */
	public void setInformation_log(String informationLog) {
		this.m_information_log = informationLog;
	}

	/**
	 * @return the m_debug_level
	 */
	public int getDebug_level() {
		return m_debug_level;
	}

	/**
	 * @param debugLevel the m_debug_level to set
	 */
	public void setDebug_level(int debugLevel) {
		// The value is clamped into 0..10. For example, 15 is stored as 10 and -3 is stored as 0,
		// so a priority of 10 always passes the filter.
		if (debugLevel > 10)
			debugLevel = 10;
		if (debugLevel < 0)
			debugLevel = 0;
		
		this.m_debug_level = debugLevel;
	}

	public boolean isConsoleOutputTurnedOn() {
		return consoleOutputTurnedOn;
	}
	
	/**
	 * The text is built by printing the stack trace into an in-memory writer, so it holds the
	 * exception line, its frames and any causes, with the line separators that printStackTrace
	 * writes.
	 */
	public String convertStackTraceToString(Throwable throwable) {
	    StringWriter sw = new StringWriter();
	    PrintWriter pw = new PrintWriter(sw);
	    throwable.printStackTrace(pw);
	    return sw.toString();
	}  
}
