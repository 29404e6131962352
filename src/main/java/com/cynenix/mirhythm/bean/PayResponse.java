/*
 * Serializable payment payload with two fields that start null; only cont has a getter.
 */
package com.cynenix.mirhythm.bean;

import java.io.Serializable;
import java.util.List;

public class PayResponse implements Serializable {
    private static final long serialVersionUID = 6478017818699106018L;

    public Object getCont() {
        return cont;
    }

    private List<?> list = null;
    private Object cont = null;

}
