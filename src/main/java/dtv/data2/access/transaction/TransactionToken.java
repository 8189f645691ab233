package dtv.data2.access.transaction;

import java.util.HashMap;
import java.util.Map;

/**
 * Identifies one transaction and carries its properties.
 */
public class TransactionToken {

   private final Map<String, String> _properties = new HashMap<>();

   /**
    * @return the properties of the transaction, which may be changed
    */
   public Map<String, String> getProperties() {
      return _properties;
   }
}
