package org.ksoap2.serialization;

// Stand-in for kSOAP2's SoapPrimitive (ksoap2-android, not served by any registry), written from the
// project's calls: a SOAP property with a text value, which toString() gives.

public class SoapPrimitive {

    private final String namespace;
    private final String name;
    private final String value;

    public SoapPrimitive(String namespace, String name, String value) {
        this.namespace = namespace;
        this.name = name;
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
