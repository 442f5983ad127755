// Stand-in for ksoap2, which no registry here serves: only what this app calls, written from its calls.
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

// An XML element with child elements: each child is a property, a SoapObject itself or, for a leaf, its text.
public class SoapObject {

    final String namespace;
    final String name;
    final List<PropertyInfo> properties = new ArrayList<PropertyInfo>();

    public SoapObject(String namespace, String name) {
        this.namespace = namespace;
        this.name = name;
    }

    public void addProperty(PropertyInfo property) {
        properties.add(property);
    }

    public int getPropertyCount() {
        return properties.size();
    }

    public Object getProperty(int index) {
        return properties.get(index).value;
    }

    public Object getPrimitiveProperty(String name) {
        for (PropertyInfo property : properties) {
            if (property.name.equals(name) && !(property.value instanceof SoapObject)) {
                return property.value;
            }
        }
        throw new RuntimeException("no primitive property " + name + " in " + this.name);
    }
}
