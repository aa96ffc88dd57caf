/*
 * Read-only view of a bounded queue's capacity and current item count.
 */
package simple.util;

public interface QueueMonitor
{
	public int getCapacity();

	public int getCount();
}
