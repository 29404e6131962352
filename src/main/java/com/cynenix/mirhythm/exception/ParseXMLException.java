/*
 * A checked exception with a fixed message; it adds no state or methods.
 */
package com.cynenix.mirhythm.exception;

public class ParseXMLException extends Exception {
    private static final long serialVersionUID = -6963703666866073393L;

    public ParseXMLException() {
        super("Parse xml exception!");
    }
}
