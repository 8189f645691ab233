package dtv.data2.access.query;

import com.micros.xstore.config.query.QueryType;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Holds the queries of every QueryConfig.xml on the class path, by name.
 */
public class QueryFactory {

   private static final String CONFIG_FILE = "QueryConfig.xml";

   /**
    * @param argQuery a query
    * @return true when the query has SQL of its own
    */
   public static boolean containsSQL(QueryType argQuery) {
      return argQuery.getSQL() != null && !argQuery.getSQL().trim().isEmpty();
   }

   private final Map<String, QueryDescriptor> _queries = new HashMap<>();

   public QueryFactory() {
      try {
         Unmarshaller unmarshaller = JAXBContext.newInstance(QueryType.class).createUnmarshaller();
         Enumeration<URL> configs = getClass().getClassLoader().getResources(CONFIG_FILE);
         while (configs.hasMoreElements()) {
            try (InputStream in = configs.nextElement().openStream()) {
               NodeList queries = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
                     .getElementsByTagName("Query");
               for (int i = 0; i < queries.getLength(); i++) {
                  QueryType query = unmarshaller.unmarshal((Element) queries.item(i), QueryType.class)
                        .getValue();
                  _queries.put(query.getName(), new QueryDescriptor(query));
               }
            }
         }
      } catch (IOException | JAXBException | org.xml.sax.SAXException
            | javax.xml.parsers.ParserConfigurationException ex) {
         throw new IllegalStateException("Cannot read " + CONFIG_FILE, ex);
      }
   }

   /**
    * @param argQueryKey the name of a query
    * @return its descriptor, or null when there is no such query
    */
   public QueryDescriptor getQueryDescriptor(String argQueryKey) {
      return _queries.get(argQueryKey);
   }
}
