/*
 * Unchecked error whose message puts a fixed Google Play Services requirement before the given
 * reason.
 */
package lannotro.tagmanager.sdk.exception;

public class GooglePlayServiceIdNotProvidedException extends TagManagerException {
  public GooglePlayServiceIdNotProvidedException(String otherReason) {
    super("CNVRTagManager SDK requires Google Play Service ID. Please include google play service for your project. " + otherReason);
  }
}
