/*
 * A statistic's label and value, both kept as text.
 */
package com.wellaren.data;

public final class StatisticItem {
	public String label;
	public String value;
}
