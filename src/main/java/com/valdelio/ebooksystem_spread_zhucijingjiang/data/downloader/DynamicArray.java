/*
 * Wraps a LinkedList behind one instance lock so that several threads can share one queue.
 */
package com.valdelio.ebooksystem_spread_zhucijingjiang.data.downloader;

import java.util.LinkedList;

/**
 * A FIFO queue of download beans: append adds at the tail, poll takes from the head.
 * contains and delete(T) match by equals. All methods are synchronized.
 */
public class DynamicArray<T> {

	/**
	 * Each method is atomic on its own, but a contains followed by an append from another thread
	 * is not; callers that need both as one step must lock the instance themselves.
	 */
	private final LinkedList<T> items = new LinkedList<T>();

	public synchronized void append(T item) {
		items.addLast(item);
	}

	public synchronized boolean contains(T item) {
		return items.contains(item);
	}

	/**
	 * Removes the item at index; an index out of range does nothing and returns null.
	 */
	public synchronized T delete(int index) {
		if (index < 0 || index >= items.size()) {
			return null;
		}
		return items.remove(index);
	}

	/**
	 * Removes the first item equal to item.
	 */
	public synchronized boolean delete(T item) {
		// For DynamicArray<Integer>, delete(2) with an int literal picks delete(int index), not
		// this method; pass an Integer object to remove by value.
		return items.remove(item);
	}

	/**
	 * The item at index, or null when index is out of range.
	 */
	public synchronized T getObjectAt(int index) {
		if (index < 0 || index >= items.size()) {
			return null;
		}
		return items.get(index);
	}

	public synchronized int size() {
		return items.size();
	}

	public synchronized boolean isEmpty() {
		return items.isEmpty();
	}

	/**
	 * Removes and returns the head, or null when empty.
	 */
	public synchronized T poll() {
		return items.poll();
	}
}
