package dtv.util;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * XML text helpers.
 */
public final class XmlUtils {

  private XmlUtils() {}

  /**
   * Indents an XML document.
   *
   * @param argXml the document text
   * @return the document indented, without an XML declaration
   * @throws RuntimeException when the text does not parse as XML
   */
  public static String getBeautifiedXml(String argXml) {
    try {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      factory.setNamespaceAware(true);
      DocumentBuilder builder = factory.newDocumentBuilder();
      // Fatal errors are thrown rather than also printed to standard error.
      builder.setErrorHandler(new DefaultHandler());
      Document document = builder.parse(new InputSource(new StringReader(argXml)));

      Transformer transformer = TransformerFactory.newInstance().newTransformer();
      transformer.setOutputProperty(OutputKeys.INDENT, "yes");
      transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
      transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
      StringWriter writer = new StringWriter();
      transformer.transform(new DOMSource(document), new StreamResult(writer));
      return writer.toString();
    } catch (Exception ex) {
      throw new RuntimeException("The text could not be formatted as XML", ex);
    }
  }

  /**
   * Masks the text of every element of a local name, with or without a namespace prefix: each
   * character but the last <code>argVisible</code> becomes '*'. Elements holding child elements
   * are left alone.
   *
   * @param argXml the XML text, changed in place
   * @param argTag the local name of the elements to mask
   * @param argVisible how many trailing characters stay readable
   */
  public static void maskTagContents(StringBuffer argXml, String argTag, int argVisible) {
    Pattern pattern = Pattern.compile("<((?:[\\w.\\-]+:)?" + Pattern.quote(argTag) + ")(?:\\s[^>]*)?(?<!/)>([^<]*)</\\1\\s*>");
    Matcher matcher = pattern.matcher(argXml.toString());
    while (matcher.find()) {
      // Masking keeps the length, so the offsets found in the copy hold for the buffer.
      int maskEnd = matcher.end(2) - Math.max(0, argVisible);
      for (int i = matcher.start(2); i < maskEnd; i++) {
        argXml.setCharAt(i, '*');
      }
    }
  }
}
