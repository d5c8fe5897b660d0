// Stand-in for Node of Al Sutton's J2ME XML parser (com.alsutton.xmlparser), which no package
// registry serves: an XML element with only the members GWeather calls. TreeBuilder fills it.
package com.alsutton.xmlparser.objectmodel;

import java.util.Hashtable;
import java.util.Vector;

public class Node {
  /**
   * Child elements, in document order.
   */
  public Vector children = new Vector();

  /**
   * Attribute name to value.
   */
  public Hashtable attributes = new Hashtable();

  private String name;

  Node(String n) {
    name = n;
  }

  public String getName() {
    return name;
  }
}
