// Stand-in for the PLM database server's client API (matrix.util.UUID): new unique ids.
package matrix.util;

public class UUID {

  /** A new random id as 32 upper-case hex digits. */
  public static String getNewUUIDHEXString() {
    return java.util.UUID.randomUUID().toString().replace("-", "").toUpperCase();
  }
}
