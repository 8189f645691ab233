package dtv.data2.security;

import java.util.Arrays;

/**
 * Tells whether a privilege is granted: the granted ones are listed, comma-separated, in system
 * property dtv.security.privileges.
 */
public class DtvSecurityManager {

   private static final DtvSecurityManager INSTANCE = new DtvSecurityManager();

   public static DtvSecurityManager getInstance() {
      return INSTANCE;
   }

   /**
    * @param argPrivilege a privilege
    * @return whether it is granted
    */
   public boolean isAllowed(String argPrivilege) {
      return Arrays.asList(System.getProperty("dtv.security.privileges", "").split("\\s*,\\s*"))
            .contains(argPrivilege);
   }
}
