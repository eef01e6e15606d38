/*
 * A callback that takes one typed result through a single method.
 */
package com.teltalix.core;

public abstract class GCallback<T> {
	public abstract void callback(T r);
}
