/*
 * Checks simple.util.PriorityQueue with capacity 2 and reversed string order: takes return the
 * largest first, and a put on a full queue waits until a take frees a place.
 */
package simple.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Comparator;

import org.junit.Test;

public class PriorityQueueTest
{
	@Test(timeout = 5000)
	public void takesInTheComparatorsOrderAndPutWaitsWhileFull() throws Exception
	{
		PriorityQueue<String> queue = new PriorityQueue<String>(2, Comparator.reverseOrder());
		queue.put("a");
		queue.put("b");
		assertSame(queue, PriorityQueue.monitor.get());

		Thread third = new Thread(() ->
		{
			try
			{
				queue.put("c");
			}
			catch (InterruptedException e)
			{
				// the test fails on the order below
			}
		});
		third.start();
		third.join(200);
		// Still alive after 200 ms shows that the third put waits.
		assertTrue(third.isAlive());

		assertEquals("b", queue.take());
		third.join();
		// "c" entered after "b" left, and in reverse order it sorts ahead of "a".
		assertEquals("c", queue.take());
		assertEquals("a", queue.take());
	}
}
