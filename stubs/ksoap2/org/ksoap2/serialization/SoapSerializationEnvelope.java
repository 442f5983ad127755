// Stand-in for ksoap2, which no registry here serves: only what this app calls, written from its calls.
package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

import javax.xml.parsers.DocumentBuilderFactory;

// Writes the request SoapObject as a SOAP 1.1 envelope and reads the response body back into SoapObjects.
public class SoapSerializationEnvelope extends SoapEnvelope {

    // .NET services want the parameters in the method's namespace, not unqualified
    public boolean dotNet;

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    public void setOutputSoapObject(SoapObject request) {
        bodyOut = request;
    }

    /**
     * Returns only the body's first child, where ksoap2 returns null for a body with no children,
     * a Vector of all the children when there are several, and throws the SoapFault kept in
     * bodyIn.
     */
    public Object getResponse() {
        return ((SoapObject) bodyIn).getProperty(0);
    }

    public void write(OutputStream out) throws IOException {
        SoapObject request = (SoapObject) bodyOut;
        Writer writer = new OutputStreamWriter(out, "UTF-8");
        writer.write("<?xml version=\"1.0\" encoding=\"utf-8\"?><v:Envelope xmlns:v=\"" + ENV + "\" xmlns:i=\"" + XSI + "\"><v:Body>");
        if (dotNet) {
            writer.write("<" + request.name + " xmlns=\"" + escape(request.namespace) + "\">");
        } else {
            writer.write("<n0:" + request.name + " xmlns:n0=\"" + escape(request.namespace) + "\">");
        }
        for (PropertyInfo property : request.properties) {
            if (property.value == null) {
                writer.write("<" + property.name + " i:nil=\"true\" />");
            } else {
                writer.write("<" + property.name + ">" + escape(property.value.toString()) + "</" + property.name + ">");
            }
        }
        writer.write(dotNet ? "</" + request.name + ">" : "</n0:" + request.name + ">");
        writer.write("</v:Body></v:Envelope>");
        writer.flush();
    }

    public void parse(InputStream in) throws IOException {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Element body = (Element) factory.newDocumentBuilder().parse(in).getDocumentElement()
                    .getElementsByTagNameNS(ENV, "Body").item(0);
            Element first = firstChild(body);
            if (first == null) {
                throw new IOException("empty SOAP body");
            }
            // A Fault ends here in an IOException, whereas ksoap2 parses it into a SoapFault
            // stored in bodyIn and throws it only from getResponse.
            if ("Fault".equals(first.getLocalName())) {
                throw new IOException("SOAP fault: " + first.getTextContent().trim());
            }
            bodyIn = read(first);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("unreadable SOAP response", e);
        }
    }

    private static Object read(Element element) {
        if (firstChild(element) == null) {
            // Leaves come back as plain Strings, whereas ksoap2 wraps leaf values in SoapPrimitive
            // objects.
            return "true".equals(element.getAttributeNS(XSI, "nil")) ? null : element.getTextContent();
        }
        SoapObject object = new SoapObject(element.getNamespaceURI(), element.getLocalName());
        for (Element child = firstChild(element); child != null; child = nextSibling(child)) {
            PropertyInfo property = new PropertyInfo();
            property.setName(child.getLocalName());
            property.setValue(read(child));
            object.addProperty(property);
        }
        return object;
    }

    private static Element firstChild(Node node) {
        return element(node.getFirstChild());
    }

    private static Element nextSibling(Node node) {
        return element(node.getNextSibling());
    }

    private static Element element(Node node) {
        while (node != null && node.getNodeType() != Node.ELEMENT_NODE) {
            node = node.getNextSibling();
        }
        return (Element) node;
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
