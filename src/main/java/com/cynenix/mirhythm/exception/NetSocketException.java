/*
 * A checked exception with a fixed message and no other fields or behaviour.
 */
package com.cynenix.mirhythm.exception;

public class NetSocketException extends Exception {

    private static final long serialVersionUID = -9049278721481087765L;

    public NetSocketException() {
        super("Net connected fail!");
    }

}
