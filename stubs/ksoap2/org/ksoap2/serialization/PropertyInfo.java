// Stand-in for ksoap2, which no registry here serves: only what this app calls, written from its calls.
package org.ksoap2.serialization;

// A named value of a SoapObject.
public class PropertyInfo {

    String name;
    Object value;
    Object type;

    public void setName(String name) {
        this.name = name;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public void setType(Object type) {
        this.type = type;
    }
}
