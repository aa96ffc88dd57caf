/*
 * Stand-in for the logging library that every file imports; no registry serves it. It hands each
 * call on to java.util.logging: debug as FINE, trace as FINER, warn as WARNING, error as SEVERE.
 */
package com.vmware.vdi.logger;

import java.util.logging.Level;

public final class Logger
{
	private final java.util.logging.Logger log;

	private Logger(String name)
	{
		log = java.util.logging.Logger.getLogger(name);
	}

	public static Logger getLogger(String name)
	{
		return new Logger(name);
	}

	public static Logger getLogger(Class<?> type)
	{
		return new Logger(type.getName());
	}

	public boolean isDebugEnabled()
	{
		return log.isLoggable(Level.FINE);
	}

	public boolean isTraceEnabled()
	{
		return log.isLoggable(Level.FINER);
	}

	public void trace(Object message)
	{
		log(Level.FINER, message, null);
	}

	public void debug(Object message)
	{
		log(Level.FINE, message, null);
	}

	public void debug(Object message, Throwable t)
	{
		log(Level.FINE, message, t);
	}

	public void warn(Object message)
	{
		log(Level.WARNING, message, null);
	}

	public void error(Object message)
	{
		log(Level.SEVERE, message, null);
	}

	/**
	 * Records the logger's name as the source, in place of this class.
	 */
	private void log(Level level, Object message, Throwable t)
	{
		log.logp(level, log.getName(), null, String.valueOf(message), t);
	}
}
