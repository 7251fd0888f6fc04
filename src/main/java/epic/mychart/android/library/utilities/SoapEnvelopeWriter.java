/*
 * Builds SOAP XML as a string, with an XmlSerializer writing into a StringWriter. Call
 * startDocument first, then addNamespace for every prefix, then start, write and end elements in
 * nesting order, then endDocument, and finally toString. Each name is split at its colon: the part
 * before it picks the namespace URI from the map, and the part after it becomes the tag's local
 * name.
 */
package epic.mychart.android.library.utilities;

import android.util.Xml;

import org.xmlpull.v1.XmlSerializer;

import java.io.IOException;
import java.io.StringWriter;
import java.util.HashMap;

/**
 * Writes a SOAP envelope. A name without a prefix is in the envelope's namespace; "p:name" is in
 * the namespace added for p.
 */
public class SoapEnvelopeWriter
{
    private final String envelopeNamespace;
    private final HashMap<String, String> namespaces = new HashMap<>();
    private final StringWriter output = new StringWriter();
    private final XmlSerializer serializer = Xml.newSerializer();

    public SoapEnvelopeWriter(String envelopeNamespace)
    {
        this.envelopeNamespace = envelopeNamespace;
    }

    public void startDocument() throws IOException
    {
        serializer.setOutput(output);
        serializer.startDocument("UTF-8", null);
        // Binds the soap prefix, so elements written without a prefix come out as soap:Name.
        serializer.setPrefix("soap", envelopeNamespace);
    }

    /**
     * Declared on the next element started, so call it before the Envelope.
     */
    public void addNamespace(String prefix, String uri) throws IOException
    {
        namespaces.put(prefix, uri);
        serializer.setPrefix(prefix, uri);
    }

    public void startElement(String name) throws IOException
    {
        serializer.startTag(namespaceOf(name), localName(name));
    }

    public void writeElement(String name, String text) throws IOException
    {
        startElement(name);
        serializer.text(text);
        endElement(name);
    }

    public void endElement(String name) throws IOException
    {
        serializer.endTag(namespaceOf(name), localName(name));
    }

    public void endDocument() throws IOException
    {
        serializer.endDocument();
    }

    @Override
    public String toString()
    {
        return output.toString();
    }

    private String namespaceOf(String name)
    {
        int colon = name.indexOf(':');
        // For m:GetX the URI added for m is used; for Body the envelope namespace is used.
        return colon < 0 ? envelopeNamespace : namespaces.get(name.substring(0, colon));
    }

    private static String localName(String name)
    {
        // With no colon, indexOf gives -1, so +1 starts at 0 and the whole name is kept; m:GetX
        // gives GetX.
        return name.substring(name.indexOf(':') + 1);
    }
}
