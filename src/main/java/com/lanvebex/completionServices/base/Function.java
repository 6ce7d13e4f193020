/*
 * Single-method transformation of an input of type V into a result of type T.
 */
package com.lanvebex.completionServices.base;

public interface Function<V, T> {
	T apply(V input);
}
