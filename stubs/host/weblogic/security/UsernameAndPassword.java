/*
 * Stand-in for the WebLogic client API (weblogic.security.UsernameAndPassword), which is not
 * served by a public registry; it only lets the project's credential provider compile and run.
 */
package weblogic.security;

/**
 * A user name and password pair.
 */
public class UsernameAndPassword {

  private final String _username;
  private final char[] _password;

  public UsernameAndPassword(String argUsername, char[] argPassword) {
    _username = argUsername;
    _password = argPassword;
  }

  public String getUsername() {
    return _username;
  }

  public char[] getPassword() {
    return _password;
  }
}
