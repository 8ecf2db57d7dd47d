// Stand-in for kSOAP2, written for this project: the SOAP version the app names.
package org.ksoap2;

public class SoapEnvelope {
    public static final int VER10 = 100;
}
