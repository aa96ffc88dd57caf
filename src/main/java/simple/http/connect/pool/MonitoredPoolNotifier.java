package simple.http.connect.pool;

/**
 * Told by a {@link MonitoredPool} what became of a task it was given.
 */
public interface MonitoredPoolNotifier
{
	/**
	 * The pool was full; called on each rejection when rejections are not counted.
	 */
	public void rejectedExecution();

	/**
	 * The pool was full; count is the number of rejections quashed since the last report.
	 */
	public void rejectedExecution(int count);

	/**
	 * The task overran its lifetime; cancelled is false if it could not be stopped.
	 */
	public void cancelledExecution(long runTime, boolean cancelled);

	/**
	 * Told of t, the Throwable that ended an interrupted task.
	 */
	public void interruptedExecution(Throwable t);
}
