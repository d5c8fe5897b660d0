// Stand-in for TreeBuilder of Al Sutton's J2ME XML parser (com.alsutton.xmlparser), which no package
// registry serves: builds the Node tree of a document, handing the parsing on to kXML2's KXmlParser.
package com.alsutton.xmlparser.objectmodel;

import java.io.IOException;
import java.io.Reader;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class TreeBuilder {
  /**
   * Read a whole document.
   * @param reader Document text.
   * @return Its root element.
   */
  public Node createTree(Reader reader) throws IOException, XmlPullParserException {
    KXmlParser parser = new KXmlParser();
    parser.setInput(reader);
    parser.nextTag();

    return readElement(parser);
  }

  private Node readElement(KXmlParser parser) throws IOException, XmlPullParserException {
    Node node = new Node(parser.getName());

    for (int i = 0; i < parser.getAttributeCount(); ++i) {
      node.attributes.put(parser.getAttributeName(i), parser.getAttributeValue(i));
    }

    for (int event = parser.next(); event != XmlPullParser.END_TAG; event = parser.next()) {
      if (event == XmlPullParser.START_TAG) {
        node.children.addElement(readElement(parser));
      }
      else if (event == XmlPullParser.END_DOCUMENT) {
        throw new XmlPullParserException("Unexpected end of document");
      }
    }

    return node;
  }
}
