/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.lanvebex.completionServices.queriesM1;

class M1NavigateSROnInstanceFromSourceToTarget {

}
