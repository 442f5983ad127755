// Stand-in for ksoap2, which no registry here serves: only what this app calls, written from its calls.
package org.ksoap2;

// A SOAP envelope: the request body to send and the response body received.
public class SoapEnvelope {

    public static final int VER11 = 110;
    public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
    public static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";

    public int version;
    public Object bodyOut;
    public Object bodyIn;

    public SoapEnvelope(int version) {
        this.version = version;
    }
}
