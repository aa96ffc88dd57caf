package simple.util;

import java.util.Comparator;

/**
 * Bounded queue of requests, taken in the order of its Comparator: put() waits while the queue is
 * full, take() while it is empty.
 */
public class PriorityQueue<T> implements QueueMonitor
{
	/**
	 * The queue that the calling thread last put into, so that whoever handed the item on can
	 * report how full it is.
	 */
	public static final ThreadLocal<QueueMonitor> monitor = new ThreadLocal<QueueMonitor>();

	/**
	 * This JDK queue is unbounded, so only put() keeps the capacity limit.
	 */
	private final java.util.PriorityQueue<T> items;
	private final int capacity;

	public PriorityQueue(int capacity, Comparator<? super T> order)
	{
		this.items = new java.util.PriorityQueue<T>(order);
		this.capacity = capacity;
	}

	public synchronized void put(T item) throws InterruptedException
	{
		// A loop, because a wakeup may be spurious or another put may have taken the freed slot.
		while (items.size() >= capacity)
		{
			wait();
		}
		items.add(item);
		// Set on the putting thread, after the item is in the queue.
		monitor.set(this);
		// Takers and putters both wait on this, so all of them must be woken.
		notifyAll();
	}

	public synchronized T take() throws InterruptedException
	{
		while (items.isEmpty())
		{
			wait();
		}
		T item = items.poll();
		// Frees a slot for any put waiting on a full queue.
		notifyAll();
		return item;
	}

	@Override
	public int getCapacity()
	{
		return capacity;
	}

	@Override
	public synchronized int getCount()
	{
		return items.size();
	}
}
