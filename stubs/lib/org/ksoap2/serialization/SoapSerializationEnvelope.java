package org.ksoap2.serialization;

import android.util.Xml;

import org.ksoap2.SoapEnvelope;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for ksoap2's SoapSerializationEnvelope: writes bodyOut as a SOAP 1.2 request and reads
 * the result of the reply.
 */
public class SoapSerializationEnvelope extends SoapEnvelope {

    /**
     * Parameters are always written the .NET way: unqualified children of the method element,
     * which carries the namespace as its default.
     */
    public boolean dotNet;

    public SoapSerializationEnvelope(int version) {
    }

    /**
     * The result of the call: the text of the first child of the response element, or null when
     * that element has no child.
     */
    public Object getResponse() {
        return bodyIn;
    }

    /** The request document for bodyOut. */
    public String createRequest() {
        SoapObject method = (SoapObject) bodyOut;
        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        sb.append("<soap12:Envelope xmlns:soap12=\"").append(ENV12).append("\"><soap12:Body>");
        sb.append('<').append(method.name).append(" xmlns=\"").append(escape(method.namespace)).append("\">");
        for (int i = 0; i < method.propertyNames.size(); i++) {
            String name = method.propertyNames.get(i);
            Object value = method.propertyValues.get(i);
            if (value == null) {
                sb.append('<').append(name).append(" />");
            } else {
                sb.append('<').append(name).append('>').append(escape(value.toString()))
                        .append("</").append(name).append('>');
            }
        }
        sb.append("</").append(method.name).append('>');
        sb.append("</soap12:Body></soap12:Envelope>");
        return sb.toString();
    }

    /**
     * Reads a reply: the first child of Body is the response element, whose first child element
     * holds the result text. A SOAP fault throws an IOException with the fault's text.
     */
    public void parseResponse(InputStream in) throws IOException {
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            parser.setInput(in, null);
            int type;
            while ((type = parser.next()) != XmlPullParser.END_DOCUMENT) {
                if (type == XmlPullParser.START_TAG && "Body".equals(parser.getName())
                        && ENV12.equals(parser.getNamespace())) {
                    break;
                }
            }
            if (type == XmlPullParser.END_DOCUMENT) {
                throw new IOException("SOAP reply has no Body");
            }
            if (parser.nextTag() != XmlPullParser.START_TAG) {
                throw new IOException("SOAP reply has an empty Body");
            }
            if ("Fault".equals(parser.getName()) && ENV12.equals(parser.getNamespace())) {
                throw new IOException("SOAP fault: " + faultText(parser));
            }
            bodyIn = null;
            if (parser.nextTag() == XmlPullParser.START_TAG) {
                bodyIn = new SoapPrimitive(parser.nextText());
            }
        } catch (XmlPullParserException e) {
            throw new IOException("bad SOAP reply: " + e.getMessage(), e);
        }
    }

    /** All text inside the Fault element (code and reason), trimmed and joined by spaces. */
    private static String faultText(XmlPullParser parser) throws XmlPullParserException, IOException {
        StringBuilder sb = new StringBuilder();
        int depth = parser.getDepth();
        int type;
        while ((type = parser.next()) != XmlPullParser.END_DOCUMENT
                && !(type == XmlPullParser.END_TAG && parser.getDepth() == depth)) {
            if (type == XmlPullParser.TEXT && parser.getText().trim().length() > 0) {
                if (sb.length() > 0) {
                    sb.append(' ');
                }
                sb.append(parser.getText().trim());
            }
        }
        return sb.toString();
    }

    private static String escape(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
