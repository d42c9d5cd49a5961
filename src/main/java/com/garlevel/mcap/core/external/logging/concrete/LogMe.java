/*
 * Logging front end over log4j that puts a formatted prefix before each message: thread id, the
 * solution version, and the calling class, method and line. The prefix is sent to a log4j logger, and to
 * standard output when console logging is on. Instances are kept per thread through ThreadUtils.
 * The static logMe helpers look up the thread's logger, or create and store one, so callers never
 * hold an instance. A message passes when its level is at or above the instance's currentLevel.
 */
package com.garlevel.mcap.core.external.logging.concrete;

import com.garlevel.mcap.core.external.utils.MobileCaptureConstants;
import com.garlevel.mcap.core.external.utils.ThreadUtils;

import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

public class LogMe {

	/**
	 * Ordered from most verbose to off; the filter in log4j compares these numbers directly.
	 */
	public static final int LOG_LEVEL_ALL = 0;
	public static final int LOG_LEVEL_DEBUG = 1;
	public static final int LOG_LEVEL_INFO = 2;
	public static final int LOG_LEVEL_WARN = 3;
	public static final int LOG_LEVEL_ERROR = 4;
	public static final int LOG_LEVEL_FATAL = 5;
	public static final int LOG_LEVEL_OFF = 6;
	
	
	private Logger log4j;
	private Set<LogEntry> logEntries = new LinkedHashSet<LogEntry>();
	/**
	 * While on, every message logged through this instance is also kept in logEntries.
	 */
	boolean inMemoryLogginEnabled = false;
	/**
	 * Left at 0 (ALL) by the no-argument constructor, so that instance passes every recognized
	 * level.
	 */
	private int currentLevel;
	
	
	/**
	 * Static, so enabling console output on any instance turns it on for every instance and
	 * thread.
	 */
	private static boolean enableConsoleLogging = false;
	
	
	/**
	 * Loads log4j settings from a classpath properties resource before getting the logger. Any
	 * failure is caught and reported through the static helper, not thrown.
	 */
	public LogMe() {
		try
		{
			InputStream stream = getClass()
					.getClassLoader()
					.getResourceAsStream("nemf_log4j.properties");
			if(stream == null)
			{
				System.err.print("nemf_log4j.properties not found");
				System.out.print("nemf_log4j.properties not found");
				throw new Exception("nemf_log4j.properties not found");
			}
			Properties properties = new Properties();
			properties.load(stream);
			stream.close();
			PropertyConfigurator.configure(properties);
			log4j = Logger.getLogger("NEMF");
		}
		catch(Throwable t)
		{
			// logged through this instance: the static helper would create another LogMe, which
			// would fail the same way
			log4j = Logger.getLogger("NEMF");
			log(LOG_LEVEL_ERROR, t);
		}
		
		
	}
	
	
	/**
	 * Does not configure log4j from properties; it relies on whatever log4j configuration is
	 * already active.
	 */
	public LogMe(int currentLevel) throws Exception {
		if(!isValidLevel(currentLevel))
		{
			throw new Exception("invalid level");
		}
		log4j = Logger.getLogger("NEMF");
		this.currentLevel = currentLevel;
	}
	
	
	public void enableInMemoryLogging() {
		inMemoryLogginEnabled = true;
	}
	
	
	
	public void disableInMemoryLogging() {
		inMemoryLogginEnabled = false;
	}
	
	
	public void enableConsoleLogging() {
		enableConsoleLogging = true;
	}
	
	
	public void disableConsoleLogging() {
		enableConsoleLogging = false;
	}
	
	
	public int getCurrentLevel() {
		return currentLevel;
	}


	public void setCurrentLevel(int currentLevel) {
		this.currentLevel = currentLevel;
	}
	

	public Set<LogEntry> getLogEntries() {
		return logEntries;
	}

	public void setLogEntries(Set<LogEntry> logEntries) {
		this.logEntries = logEntries;
	}

	
	public boolean isInMemoryLogginEnabled() {
		return inMemoryLogginEnabled;
	}

	public void setInMemoryLogginEnabled(boolean inMemoryLogginEnabled) {
		this.inMemoryLogginEnabled = inMemoryLogginEnabled;
	}



	
	
	
	/**
	 * Accepts only DEBUG through FATAL; ALL (0) and OFF (6) are rejected, so the int constructor
	 * cannot set them.
	 */
	private static boolean isValidLevel(int level)
	{
		if(level != LOG_LEVEL_DEBUG && level != LOG_LEVEL_INFO && level != LOG_LEVEL_WARN
				&& level != LOG_LEVEL_ERROR && level != LOG_LEVEL_FATAL)
		{
			return false;
		}
		return true;
	}
	
	
	
	/**
	 * Formats first, so the prefix is on both the console and the log4j output; an unrecognized
	 * level throws from log4j after the console print.
	 */
	public void log(int level, String logText) throws Exception {
		
		String formattedLogText = formatLogText(level, logText);
		if(enableConsoleLogging) {
			System.out.println(formattedLogText);
		}
		keepInMemory(formattedLogText);
		log4j(level, formattedLogText);
	}
	
	private void keepInMemory(String formattedLogText) {
		if(inMemoryLogginEnabled) {
			logEntries.add(new LogEntry(formattedLogText));
		}
	}
	
	public void log(int level, Throwable throwable) {
		try {
			String logText = buildExceptionText(throwable);
			// formatted here rather than via log(int, String) so the caller's stack depth stays the same
			String formattedLogText = formatLogText(level, logText);
			if(enableConsoleLogging) {
				System.out.println(formattedLogText);
			}
			keepInMemory(formattedLogText);
			log4j(level, formattedLogText);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Also prints the stack trace to standard error. The text is the throwable and its message,
	 * then one "\n\r"-separated line per frame in the form Class.method[line].
	 */
	private String buildExceptionText(Throwable t) throws Exception
	{
		if(t == null) {
			return "<Throwable is null>";
		}
		t.printStackTrace();
		String toReturn = "\n\r" + t.toString() + "(" + t.getMessage() + ")";
		for(StackTraceElement element : t.getStackTrace()) {
			toReturn += "\n\r" + element.getClassName() + "." + element.getMethodName() + "[" + element.getLineNumber() + "]";
		}
		return toReturn;
	}
	
	
	/**
	 * Frames from the top: 0 is getStackTrace, 1 this method, 2 log, 3 whoever called log. When
	 * frame 3 is a static logMe helper, frame 4 is the real caller instead. The date is formatted
	 * but not added to the text.
	 */
	private String formatLogText(int level, String logText) throws Exception {
		DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		Date date = new Date();
		dateFormat.format(date);
		Thread currentThread = Thread.currentThread();
		StackTraceElement[] stackElements = currentThread.getStackTrace();
		// the calling frame, skipping the static logMe helpers
		StackTraceElement stackElement = stackElements[3];
		if(stackElement.getClassName().indexOf("LogMe") >= 0 && stackElement.getMethodName().indexOf("logMe") >= 0 ) {
			stackElement = stackElements[4];
		}
		StringBuilder log = new StringBuilder();
		log.append("[").append(currentThread.getId()).append("]");
		log.append("[").append(MobileCaptureConstants.SOLUTION_VERSION).append("]");
		log.append("[").append(stackElement.getClassName()).append(".").append(stackElement.getMethodName()).append("()").append("[#").append(stackElement.getLineNumber()).append("]");
		log.append("=> ").append(logText);
		return log.toString();
	}

	
	public static String getLevelString(int level) throws Exception
	{
		if(level == LOG_LEVEL_INFO)
		{
			return "INFO";
		}
		else if(level == LOG_LEVEL_WARN)
		{
			return "WARN";
		}
		else if(level == LOG_LEVEL_ERROR)
		{
			return "ERROR";
		}
		else if(level == LOG_LEVEL_FATAL)
		{
			return "FATAL";
		}
		else if(level == LOG_LEVEL_DEBUG)
		{
			return "DEBUG";
		}
		else
		{
			throw new Exception("Unrecognized Log Level");
		}
	}
	
	/**
	 * Writes only when currentLevel <= level. With currentLevel WARN (3), an INFO (2) message is
	 * dropped and an ERROR (4) message is written. A level outside DEBUG..FATAL throws.
	 */
	private void log4j(int level, String logText) throws Exception
	{
		if(level == LOG_LEVEL_INFO)
		{
			if(getCurrentLevel() <= LOG_LEVEL_INFO) 
			{
				log4j.info(logText);
			}
		}
		else if(level == LOG_LEVEL_WARN)
		{
			if(getCurrentLevel() <= LOG_LEVEL_WARN) 
			{
				log4j.warn(logText);
			}
		}
		else if(level == LOG_LEVEL_ERROR)
		{
			if(getCurrentLevel() <= LOG_LEVEL_ERROR) 
			{
				log4j.error(logText);
			}
		}
		else if(level == LOG_LEVEL_FATAL)
		{
			if(getCurrentLevel() <= LOG_LEVEL_FATAL) 
			{
				log4j.fatal(logText);
			}
		}
		else if(level == LOG_LEVEL_DEBUG)
		{
			if(getCurrentLevel() <= LOG_LEVEL_DEBUG) 
			{
				log4j.debug(logText);
			}
		}
		else
		{
			throw new Exception("Unrecognized Log Level");
		}
	}
	
	/**
	 * Throws, not returns null, when the thread has no logger; the static helpers use this to
	 * decide when to create one.
	 */
	public static LogMe getThreadLogger() throws Exception {
		LogMe logMe = (LogMe)ThreadUtils.getThreadVariable("logMe");
		if(logMe == null) {
			throw new Exception("no logger found on the thread");
		}
		return logMe;
	}
	
	public static void setThreadLogger(LogMe logMe) throws Exception {
		if(logMe == null) {
			throw new Exception("logMe cannot be null");
		}
		ThreadUtils.setThreadVariable("logMe", logMe);
	}
	
	/**
	 * Never throws; any failure, including failure to create a logger, ends in a printed stack
	 * trace.
	 */
	public static void logMe(int level, Throwable throwable) {
		
		try {
			LogMe logMe = null;
			try {
				logMe = LogMe.getThreadLogger();
			}
			catch(Exception e) {
				logMe = new LogMe();
				setThreadLogger(logMe);
			}
			if(logMe == null) {
				logMe = new LogMe();
				setThreadLogger(logMe);
			}
			logMe.log(level, throwable);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	
	public static void logMe(int level, String message) {
		try {
			LogMe logMe = null;
			try {
				logMe = LogMe.getThreadLogger();
			}
			catch(Exception e) {
				logMe = new LogMe();
				setThreadLogger(logMe);
			}
			if(logMe == null) {
				logMe = new LogMe();
				setThreadLogger(logMe);
			}
			logMe.log(level, message);
		}
		catch(Exception e) {
			e.printStackTrace();
		}

	}
	
	
	/**
	 * Returns null, not an exception, when the thread has no logger.
	 */
	public static Set<LogEntry> getLogEntriesOnThread() throws Exception
	{
		LogMe logMe = null;
		try {
			logMe = LogMe.getThreadLogger();
		}
		catch(Exception e) {
			System.out.println("No thread logger found");
			return null;
		}
		if(logMe != null)
		{
			return logMe.getLogEntries();
		}
		else
		{
			return null;
		}
	}
}
