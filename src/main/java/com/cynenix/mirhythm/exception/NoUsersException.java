/*
 * A checked exception whose no-arg constructor sets a fixed message; it has nothing else.
 */
package com.cynenix.mirhythm.exception;

public class NoUsersException extends Exception {

    private static final long serialVersionUID = -9049278721481087765L;

    public NoUsersException() {
        super("no users exception!");
    }

}
