package com.garderen.oms.client.beans;

/**
 * Bean wrapper for a keyword count
 *
 */
public interface ICount
{
	/**
	 * Get the category.
	 *
	 * @return a String containing the category
	 *
	 */
	public String getCategory();

	/**
	 * Get the keyword.
	 *
	 * @return a String containing the keyword
	 *
	 */
	public String getKeyword();

	/**
	 * Get the counter value.
	 *
	 * @return a integer value counter
	 *
	 */
	public int getCount();
}
