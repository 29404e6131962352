package org.ksoap2;

/**
 * Stand-in for ksoap2's SoapEnvelope: the outgoing and incoming body.
 * Only SOAP 1.2 is written and read.
 */
public class SoapEnvelope {

    public static final int VER12 = 120;

    /** Namespace of the SOAP 1.2 envelope. */
    public static final String ENV12 = "http://www.w3.org/2003/05/soap-envelope";

    /** The request body (a SoapObject). */
    public Object bodyOut;

    /** The result read from the reply. */
    public Object bodyIn;
}
