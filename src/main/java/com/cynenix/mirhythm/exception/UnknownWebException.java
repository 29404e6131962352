/*
 * A checked exception whose only content is the fixed message passed to its superclass.
 */
package com.cynenix.mirhythm.exception;

public class UnknownWebException extends Exception {

    private static final long serialVersionUID = -9049278721481087765L;

    public UnknownWebException() {
        super("unknown webservice exception!");
    }

}
