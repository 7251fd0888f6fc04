/*
 * Reads XML with a namespace-aware pull parser, so names are local names, and hands one subtree to
 * an IParseable. While depth is -1, everything is skipped until the named tag appears. From the
 * matching start tag on, every start tag is passed to readElement, and the end tag back at that
 * depth stops the loop. A null or malformed input is caught like any other exception.
 */
package epic.mychart.android.library.utilities;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;

public class XmlParser
{
    /**
     * Finds the first element whose local name is tag and lets a new T read it and the elements
     * inside it. Never null: a missing tag, or XML that cannot be read, leaves T as it was made.
     */
    public static <T extends IParseable> T parse(String xml, String tag, Class<T> type)
    {
        T result;
        try
        {
            result = type.getDeclaredConstructor().newInstance();
        }
        catch (ReflectiveOperationException e)
        {
            // T needs a no-argument constructor that this code can reach; without one, the method
            // throws instead of returning.
            throw new IllegalArgumentException(type + " cannot be created", e);
        }

        try
        {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            parser.setInput(new StringReader(xml));
            int depth = -1;
            while (parser.next() != XmlPullParser.END_DOCUMENT)
            {
                // Take a document where A contains R and R contains B, with tag R. R sits at depth
                // 2 and is read, B at depth 3 is read, and the end tag of R at depth 2 ends the
                // loop.
                if (depth >= 0 && parser.getDepth() <= depth && parser.getEventType() == XmlPullParser.END_TAG)
                {
                    break;
                }
                if (parser.getEventType() == XmlPullParser.START_TAG && (depth >= 0 || tag.equals(parser.getName())))
                {
                    if (depth < 0)
                    {
                        depth = parser.getDepth();
                    }
                    result.readElement(parser.getName(), parser);
                }
            }
        }
        catch (Exception e)
        {
            // What was read so far is kept.
        }
        return result;
    }
}
