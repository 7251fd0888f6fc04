package epic.mychart.android.library.utilities;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

/**
 * A type that XmlParser can fill from an element.
 */
public interface IParseable
{
    /**
     * Called for the element XmlParser found and for each element inside it, with the parser on its
     * start tag. name is the local name.
     */
    void readElement(String name, XmlPullParser parser) throws XmlPullParserException, IOException;
}
