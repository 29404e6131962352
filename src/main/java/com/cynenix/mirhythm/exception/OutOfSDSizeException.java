/*
 * A checked exception that carries only the fixed message set by its constructor.
 */
package com.cynenix.mirhythm.exception;

public class OutOfSDSizeException extends Exception {

    private static final long serialVersionUID = 8745125451582003439L;
    public OutOfSDSizeException() {
        super("The SD size is not enough!");
    }
}
