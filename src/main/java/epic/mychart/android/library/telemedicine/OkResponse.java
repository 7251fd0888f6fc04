/*
 * Reads a service answer through IParseable. readElement reacts only to an element named Status
 * and leaves status as Unknown until its text matches a constant.
 */
package epic.mychart.android.library.telemedicine;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

import epic.mychart.android.library.utilities.IParseable;

/**
 * A web service answer that carries only a Status.
 */
public class OkResponse implements IParseable
{
    public enum Status
    {
        Unknown,
        OK
    }

    private Status status = Status.Unknown;

    public Status getStatus()
    {
        return status;
    }

    /**
     * A status this app does not know stays Unknown.
     */
    @Override
    public void readElement(String name, XmlPullParser parser) throws XmlPullParserException, IOException
    {
        if ("Status".equals(name))
        {
            // The text is trimmed so surrounding whitespace still matches. The comparison is
            // case-sensitive, so "ok" leaves the status Unknown.
            String text = parser.nextText().trim();
            for (Status value : Status.values())
            {
                if (value.name().equals(text))
                {
                    status = value;
                }
            }
        }
    }
}
