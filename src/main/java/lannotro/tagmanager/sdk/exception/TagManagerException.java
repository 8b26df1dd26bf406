/*
 * Unchecked base of the exceptions here; each constructor passes message and cause straight to
 * RuntimeException.
 */
package lannotro.tagmanager.sdk.exception;

public class TagManagerException extends RuntimeException {
  public TagManagerException(String msg) {
    super(msg);
  }

  public TagManagerException(String msg, Throwable throwable) {
    super(msg, throwable);
  }

  public TagManagerException(Throwable throwable) {
    super(throwable);
  }
}
