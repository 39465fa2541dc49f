package org.ksoap2.serialization;

// Stand-in for kSOAP2's SoapObject (ksoap2-android, not served by any registry), written from the
// project's calls: a named SOAP element holding named properties.

import java.util.LinkedHashMap;
import java.util.Map;

public class SoapObject {

    private final String namespace;
    private final String name;
    private final Map<String, Object> properties = new LinkedHashMap<String, Object>();

    public SoapObject(String namespace, String name) {
        this.namespace = namespace;
        this.name = name;
    }

    public SoapObject addProperty(String propertyName, Object value) {
        properties.put(propertyName, value);
        return this;
    }

    public Object getProperty(String propertyName) {
        if (!properties.containsKey(propertyName)) {
            throw new RuntimeException("illegal property: " + propertyName);
        }
        return properties.get(propertyName);
    }
}
