package com.lanvebex.completionServices.base;

/**
 * Single-method callback taking one value and returning nothing.
 */
public interface Consumer<V> {

/**
 * Consumes the given object.
 * @param value  object to consume
 */
public void accept(V value);

}
