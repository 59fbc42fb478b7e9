/*
 * Static helpers over the standard DOM API to create, load, save and search XML documents.
 * Failures never throw: create and load return null, save returns false, and searches return null
 * when nothing matches. load turns off external entity resolution where the parser supports it and
 * normalises the tree, while save writes indented UTF-8. The two find methods pick an element by
 * tag name and, optionally, by a child element whose text equals a given value.
 */
package fennenix.lib;

import java.io.File;
import java.io.FileOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Xml
{
  public static Document make()
  {
    return make(null);
  }




  public static Document make(String name)
  {
    Document result = null;

    try
    {
      // A parser configuration failure is swallowed, leaving null for the caller to check.
      result = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
    }
    catch(Exception ex)
    {
    }

    // A root element is added only when a non-empty name is given; otherwise the document has no
    // root.
    if ((name != null) && (!name.isEmpty()) && (result != null))
      result.appendChild(result.createElement(name));

    return result;
  }




  public static Document load(File f)
  {
    Document result = null;

    if (f != null)
    {
      try
      {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

        // Keep external entities out; parsers that don't know these features are left as they are
        try
        {
          factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        }
        catch(Exception ex)
        {
        }

        try
        {
          factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        }
        catch(Exception ex)
        {
        }

        // Any I/O or parse error leaves the result null.
        result = factory.newDocumentBuilder().parse(f);
      }
      catch(Exception ex)
      {
      }

      if (result != null)
        result.normalizeDocument();
    }

    return result;
  }




  public static boolean save(Document d, File f)
  {
    boolean result = false;

    if ((d != null) && (f != null))
    {
      try
      {
        // On a transform failure the stream is still closed and false is returned, possibly
        // leaving a partial file.
        try (FileOutputStream fs = new FileOutputStream(f))
        {
          Transformer tr = TransformerFactory.newInstance().newTransformer();
          // Asks the transformer to indent, so the saved file gets line breaks between elements.
          tr.setOutputProperty(OutputKeys.INDENT, "yes");
          tr.setOutputProperty(OutputKeys.METHOD, "xml");
          tr.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
          tr.transform(new DOMSource(d), new StreamResult(fs));
        }

        result = true;
      }
      catch(Exception ex)
      {
      }
    }

    return result;
  }




  public static Node find(Node node, String name, String key, String value)
  {
    Node result = null;

    if ((node != null) && (name != null))
    {
      // Only direct children are examined, in order, and the first one whose name matches and
      // whose key child matches is returned.
      NodeList lv = node.getChildNodes();

      if (lv != null)
        for (int i = 0; i < lv.getLength(); i++)
          if (lv.item(i).getNodeName().contentEquals(name))
          {
            // Without a key or a value, the first child with the tag name is returned.
            if ((key == null) || (value == null))
              return lv.item(i);

            NodeList lv2 = lv.item(i).getChildNodes();

            if (lv2 != null)
              for (int j = 0; j < lv2.getLength(); j++)
              {
                Node n = lv2.item(j);

                // The key must be a direct child whose whole text content equals the value
                // exactly, with no trimming, so <item><id>7</id></item> matches key "id" and value
                // "7".
                if ((n.getNodeName().equals(key)) && (n.getTextContent().equals(value)))
                  return lv.item(i);
              }
          }
    }

    return result;
  }




  public static Node find(Document doc, String name, String key, String value)
  {
    Node result = null;

    if ((doc != null) && (name != null))
    {
      // Unlike the Node version, this searches all descendants of the root element in document
      // order.
      NodeList lv = doc.getDocumentElement().getElementsByTagName(name);

      if (lv != null)
      {
        if ((key == null) || (value == null))
          result = lv.item(0);
        else
          for (int i = 0; i < lv.getLength(); i++)
          {
            NodeList lv2 = lv.item(i).getChildNodes();

            if (lv2 != null)
              for (int j = 0; j < lv2.getLength(); j++)
              {
                Node n = lv2.item(j);

                if ((n.getNodeName().equals(key)) && (n.getTextContent().equals(value)))
                  return lv.item(i);
              }
          }
      }
    }

    return result;
  }
}
