/*
 * Unchecked error with a fixed message showing the site_id meta-data entry that belongs inside the
 * manifest's application tag.
 */
package lannotro.tagmanager.sdk.exception;

public class SiteIdNotProvidedException extends TagManagerException {
  public SiteIdNotProvidedException() {
    super("Missing 'siteId' in AndroidManifest. Did you forget to declare one? It looks like this \n" +
        " <meta-data android:name=\"site_id\" android:value=\"00000000-0000-0000-0000-000000000000\">\n" +
        " inside <application> tag.");
  }
}
