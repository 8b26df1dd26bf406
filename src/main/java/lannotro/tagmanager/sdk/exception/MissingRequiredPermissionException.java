/*
 * Unchecked error whose message lists the given permissions after a fixed requirement sentence.
 */
package lannotro.tagmanager.sdk.exception;

public class MissingRequiredPermissionException extends TagManagerException {
  public MissingRequiredPermissionException(String missingPermissions) {
    super("CNVRTagManager SDK requires the following permissions: " + missingPermissions);
  }
}
