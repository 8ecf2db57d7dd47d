// Stand-in for kSOAP2, written for this project: writes the call in bodyOut as a SOAP 1.1 envelope and
// reads the reply, whose <Method>Result text getResponse gives back. writeRequest and readResponse are
// the stand-in's own, for HttpTransportSE.
package org.ksoap2.serialization;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

public class SoapSerializationEnvelope {
    private static final String ENVELOPE_NAMESPACE = "http://schemas.xmlsoap.org/soap/envelope/";

    public Object bodyOut;
    // With dotNet the parameters are in the method's namespace, as a .NET service reads them.
    public boolean dotNet;
    private Object response;

    // VER10, the only version the app names, is written with the SOAP 1.1 envelope namespace.
    public SoapSerializationEnvelope(int version) {
    }

    public void setOutputSoapObject(SoapObject soapObject) {
        bodyOut = soapObject;
    }

    public Object getResponse() {
        return response;
    }

    public void writeRequest(OutputStream out) throws Exception {
        SoapObject call = (SoapObject) bodyOut;
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>")
                .append("<soap:Envelope xmlns:soap=\"").append(ENVELOPE_NAMESPACE)
                .append("\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"><soap:Body>")
                .append('<').append(call.name).append(" xmlns=\"").append(escape(call.namespace)).append("\">");
        for (Map.Entry<String, Object> property : call.properties.entrySet()) {
            xml.append('<').append(property.getKey()).append(dotNet ? "" : " xmlns=\"\"");
            if (property.getValue() == null) {
                xml.append(" xsi:nil=\"true\" />");
            } else {
                xml.append('>').append(escape(property.getValue().toString()))
                        .append("</").append(property.getKey()).append('>');
            }
        }
        xml.append("</").append(call.name).append("></soap:Body></soap:Envelope>");
        out.write(xml.toString().getBytes(StandardCharsets.UTF_8));
    }

    // A Fault is thrown; otherwise the response is the text of <Method>Result, or else of the first
    // element inside <Method>Response (null when it holds none).
    public void readResponse(InputStream in) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Document document = factory.newDocumentBuilder().parse(in);
        Element body = (Element) document.getDocumentElement().getElementsByTagNameNS(ENVELOPE_NAMESPACE, "Body").item(0);
        Element reply = firstElement(body);
        if (reply == null) {
            throw new Exception("SOAP reply without a body");
        }
        if ("Fault".equals(reply.getLocalName())) {
            Node faultString = reply.getElementsByTagName("faultstring").item(0);
            throw new Exception("SOAP Fault: " + (faultString == null ? reply : faultString).getTextContent().trim());
        }
        String resultName = ((SoapObject) bodyOut).name + "Result";
        Element result = firstElement(reply);
        for (Element child = result; child != null; child = nextElement(child)) {
            if (resultName.equals(child.getLocalName())) {
                result = child;
                break;
            }
        }
        response = result == null ? null : result.getTextContent();
    }

    private static Element firstElement(Node parent) {
        Node node = parent == null ? null : parent.getFirstChild();
        while (node != null && node.getNodeType() != Node.ELEMENT_NODE) {
            node = node.getNextSibling();
        }
        return (Element) node;
    }

    private static Element nextElement(Node node) {
        node = node.getNextSibling();
        while (node != null && node.getNodeType() != Node.ELEMENT_NODE) {
            node = node.getNextSibling();
        }
        return (Element) node;
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
