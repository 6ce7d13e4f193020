/*
 * Query chained as from(objectId).run() on one id, giving rows as String arrays and throwing any
 * Exception.
 */
package com.lanvebex.completionServices.queries;

import java.util.List;

public interface Expand {

    Expand from(String objectId);

    List<String[]> run() throws Exception;

}
