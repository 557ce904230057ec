package ch.dorlavo.speedtest.library.utils;

import java.io.Serializable;

/**
 * 
 * String array that can grow dynamic. It implements the basic array functions
 * 
 */
public class StringArray implements Serializable {

	private static final long serialVersionUID = 1L;

	public static final int DEFAULT_CAPACITY = 10;

	/**
	 * Invariant: upperBound is the element count, and 0 <= upperBound <= capacity ==
	 * strings.length.
	 */
	protected String[] strings = null;

	protected int upperBound = 0;

	protected int capacity = DEFAULT_CAPACITY;

	protected int initialSize = capacity;

	/**
	 * The growth factor used by add; ensureCapacity grows by 3/2 + 1 instead. For example, a full
	 * array of 10 grows to 15 in add, while ensureCapacity(11) from 10 grows it to 16.
	 */
	protected float loadFactory = 1.5f;

	/**
	 * Constructor with the initial size of the array.
	 * 
	 * @param size
	 *            the initial size of the array.
	 */
	public StringArray(int size) {
		// A negative size throws NegativeArraySizeException.
		capacity = size;
		initialSize = size;
		strings = new String[size];
	}

	/**
	 * Default constructor with the specified DEFAULT_CAPACITY.
	 */
	public StringArray() {
		this(DEFAULT_CAPACITY);
	}

	/**
	 * Ensures that the array can hold at least the given number of elements.
	 * 
	 * @param minCapacity
	 *            the minimum capacity
	 */
	public synchronized void ensureCapacity(int minCapacity) {
		if (capacity < minCapacity) {
			// If one growth step is not enough, the requested value is used directly. Only the
			// first upperBound entries are copied.
			capacity = capacity * 3 / 2 + 1;
			if (capacity < minCapacity) {
				capacity = minCapacity;
			}
			String[] oldData = strings;
			strings = new String[capacity];
			System.arraycopy(oldData, 0, strings, 0, upperBound);
		}
	}

	/**
	 * Method to add a String to the array. If the array size is to small it will
	 * dynamic resize
	 * 
	 * @param s
	 *            the string that will be added to the array
	 */
	public synchronized void add(String s) {

		if (upperBound == capacity) {
			// grow by at least one slot, also for very small capacities
			resize(Math.max((int) (capacity * loadFactory), capacity + 1));

		}
		strings[upperBound++] = s;
	}

	/**
	 * Adds all the values of the input string array to the current array
	 * 
	 * @param sa
	 *            the string array to add
	 */
	public synchronized void add(StringArray sa) {
		for (int i = 0; i < sa.size(); i++) {
			add(sa.get(i));
		}
	}

	/**
	 * Retreive the value in the array
	 * 
	 * @param index
	 *            of the wanted element
	 */
	public synchronized String get(int index) {
		// Only the array length is checked. An index at or past size() but below capacity returns
		// what is stored there, usually null.
		return strings[index];
	}

	/**
	 * Set an element in the array.
	 * 
	 * @param index
	 *            position where to set the value.
	 * @param newVal
	 *            the new value
	 */

	public synchronized void set(int index, String newVal) {
		strings[index] = newVal;
	}

	/**
	 * Add all the values of the array
	 * 
	 * @param strs
	 *            array to add
	 */
	public synchronized void add(String[] strs) {
		for (int i = 0; i < strs.length; i++) {
			add(strs[i]);
		}
	}

	/**
	 * Remove all elements from the array
	 */
	public synchronized void clear() {
		// Also shrinks the storage back to the initial size, dropping any grown capacity.
		capacity = initialSize;
		strings = new String[capacity];
		upperBound = 0;
	}

	/**
	 * Removes the elements from the given index If the index isn't valid then
	 * Exception will be thrown
	 * 
	 * @param index
	 *            of the element to be removed
	 * @throws IndexOutOfBoundsException
	 */
	public synchronized String remove(int index) {
		// A negative index passes this check and then throws ArrayIndexOutOfBoundsException from
		// the array access.
		if (index >= upperBound) {
			throw new IndexOutOfBoundsException();
		}
		String s = strings[index];
		for (int i = index; i < upperBound - 1; i++) {
			strings[i] = strings[i + 1];
		}
		upperBound--;
		return s;
	}

	/**
	 * Method to remove a string from the array
	 * 
	 * @param str
	 *            the String to remove
	 */
	public synchronized String remove(String str) {
		for (int i = 0; i < upperBound; i++) {
			// Removes only the first equal element. A null element stored before a match throws
			// NullPointerException.
			if (strings[i].equals(str)) {
				return remove(i);
			}
		}
		return null;
	}

	/**
	 * Method to get the size of the elements
	 * 
	 * @return the number of elements in the array
	 */
	public synchronized int size() {
		return upperBound;
	}

	/**
	 * Method to check if the array is empty.
	 * 
	 * @return true if the array is empty, otherwise false
	 */
	public synchronized boolean isEmpty() {
		return upperBound == 0;
	}

	/**
	 * Method that creates an string array with the elements of the array.
	 * 
	 * @return the array with the elements
	 */
	public synchronized String[] toArray() {
		String[] ret = new String[upperBound];
		for (int i = 0; i < upperBound; i++) {
			ret[i] = strings[i];
		}
		return ret;
	}

	/**
	 * Method to resize the array to a new capacity
	 * 
	 * @param newCapacity
	 *            the new size of the array
	 */
	protected synchronized void resize(int newCapacity) {
		String[] as = new String[newCapacity];

		// Copies the whole old array, so newCapacity must not be smaller than strings.length.
		for (int i = 0; i < strings.length; i++)
			as[i] = strings[i];

		strings = as;
		capacity = newCapacity;
	}

	/**
	 * Method that returns a string representation of the array
	 * 
	 * @return the string representation of the array
	 */
	@Override
	public String toString() {
		StringBuilder buf = new StringBuilder();
		for (int i = 0; i < upperBound; i++) {
			// Every element is followed by a newline, the last one included; null elements print
			// as "null".
			buf.append(strings[i] + "\n");
		}
		return buf.toString();
	}
}
