/*
 * Stand-in for the third-party class that LibraryChecker instantiates to see whether the library
 * is on the class path. That library is not served; an empty class with a public constructor is
 * all the check needs.
 */
package com.b.a.a;

public class b_2 {
}
