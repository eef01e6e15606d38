/*
 * A callback that receives either a typed result or the exception from a failure.
 */
package com.teltalix.core;

public abstract class GCallbackErrorHandling<T> {
	public abstract void callback(T result);
	public abstract void onError(Exception e);
}
