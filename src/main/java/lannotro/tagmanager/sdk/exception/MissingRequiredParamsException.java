/*
 * Unchecked error naming the keyword, e.g. "Keyword: siteId is required!".
 */
package lannotro.tagmanager.sdk.exception;

public class MissingRequiredParamsException extends TagManagerException {
  public MissingRequiredParamsException(String param) {
    super("Keyword: " + param + " is required!");
  }
}
