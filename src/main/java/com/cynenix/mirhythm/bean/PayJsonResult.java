/*
 * Serializable payment reply holding a numeric code, a message and a nested PayResponse, exposed
 * through getters only.
 */
package com.cynenix.mirhythm.bean;

import java.io.Serializable;

public class PayJsonResult implements Serializable {
    private static final long serialVersionUID = -5285923032395587357L;

    public Integer getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public PayResponse getResponse() {
        return response;
    }

    /**
     * code is a boxed Integer, so getCode returns null when no code was set.
     */
    private Integer code;
    private String msg;
    private PayResponse response;

    @Override
    public String toString() {
        return "PayJsonResult{" +
                "code=" + code +
                ", msg='" + msg + '\'' +
                ", response=" + response +
                '}';
    }
}
