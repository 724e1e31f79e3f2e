/*
 * Holds two mutable, untyped values and compares pairs by value, so Key and TriggerStatus get
 * their equality and hashing from here.
 */
package com.gallarel.engine.service.event.utils;

public class Pair {
	private Object first;
    private Object second;
    
	public final Object getFirst() {
		return this.first;
	}
	public final void setFirst(final Object v) {
		this.first = v;
	}
	public final Object getSecond() {
		return this.second;
	}
	public final void setSecond(final Object v) {
		this.second = v;
	}
	public boolean equals( Object that) {
		if (this==that) return true;
		if (that == null) return false;

		// Any Pair subclass passes the cast, so a Key can equal a plain Pair that holds the same
		// values. Null slots match only null slots, and a non-Pair argument returns false.
		try {
			Pair other = (Pair)that;
		      return (first == null ? other.first == null : first.equals(other.first))
		    		  && (second == null ? other.second == null : second.equals(other.second));
		}catch (ClassCastException ex) {
			return false;
		}
	}

	public int hashCode() {
		int h = (first == null) ? 0 : first.hashCode();
		// Combines the two slot hashes as 31 * h(first) + h(second), with null counted as 0, so
		// pairs that are equal hash alike.
		return 31 * h + ((second == null) ? 0 : second.hashCode());
	}
}
