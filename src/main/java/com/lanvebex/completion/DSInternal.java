/*
 * Declares an empty marker annotation with no elements and default retention.
 */
package com.lanvebex.completion;

public @interface DSInternal {

}
