/*
 * A checked exception whose only state is the fixed message its constructor passes up.
 */
package com.cynenix.mirhythm.exception;

public class FileAlreadyExistException extends Exception {
    private static final long serialVersionUID = -9049278721481087765L;

    public FileAlreadyExistException() {
        super("file not exit exception!");
    }
}
