/*
 * Reads a portal's SOAP answer element by element through readElement. A Fault element creates the
 * fault, and a Text element read after it becomes the fault's reason text. isSuccess stays true
 * until a Fault is read.
 */
package epic.mychart.android.library.telemedicine.vidyo;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

import epic.mychart.android.library.utilities.IParseable;

/**
 * The Body of a conference portal's SOAP answer: a success, or a Fault with its reason.
 */
public class VidyoSOAPResponse implements IParseable
{
    private Fault fault;

    public boolean isSuccess()
    {
        return fault == null;
    }

    public Fault getFault()
    {
        return fault;
    }

    @Override
    public void readElement(String name, XmlPullParser parser) throws XmlPullParserException, IOException
    {
        if ("Fault".equals(name))
        {
            fault = new Fault();
        }
        else if (fault != null && "Text".equals(name))
        {
            fault.reason.text = parser.nextText();
        }
    }

    public static class Fault
    {
        /**
         * The Reason is created with the Fault, so getReason never returns null, though its text
         * stays null until a Text element is read.
         */
        private final Reason reason = new Reason();

        public Reason getReason()
        {
            return reason;
        }
    }

    public static class Reason
    {
        private String text;

        public String getText()
        {
            return text;
        }
    }
}
