// Stand-in for the PLM database server's client API (matrix.util.MatrixException): a failure of
// the database or of a command sent to it.
package matrix.util;

public class MatrixException extends Exception {

  private static final long serialVersionUID = 1L;

  public MatrixException(String message) {
    super(message);
  }

  public MatrixException(Throwable cause) {
    super(cause);
  }
}
