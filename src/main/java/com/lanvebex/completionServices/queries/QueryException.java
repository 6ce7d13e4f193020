/*
 * Checked exception wrapping any cause under one fixed message; the query run methods declare it.
 */
package com.lanvebex.completionServices.queries;

public class QueryException extends Exception {
    private static final long serialVersionUID = 1L;

    public QueryException(Throwable cause) {
        super("Fatal exception during execution of query", cause);
    }
}
