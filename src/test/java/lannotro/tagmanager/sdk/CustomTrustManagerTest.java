/*
 * Checks that CustomTrustManager accepts a server chain whose certificate is in the extra key
 * store it was given, and rejects a certificate that is in no store. The certificates are made by
 * the JDK's keytool, run as a child process, so the test needs a full JDK at java.home.
 */
package lannotro.tagmanager.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import lannotro.tagmanager.sdk.util.network.CustomTrustManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** CustomTrustManager, with self-signed certificates that keytool makes. */
public class CustomTrustManagerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Runs keytool to write a new RSA key pair with a self-signed certificate into a PKCS12 file
     * in dir, then reads the certificate back by its alias. The name serves as the alias, the file
     * name and the subject CN, and the certificate is valid for two days. The store password only
     * has to match between the keytool call and the load.
     */
    private static X509Certificate selfSigned(File dir, String name) throws Exception {
        File store = new File(dir, name + ".p12");
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", name, "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=" + name, "-validity", "2",
                "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", "changeit")
                .inheritIO().start();
        // A non-zero exit code means keytool failed, and the test stops here.
        assertEquals(0, keytool.waitFor());
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keyStore.load(in, "changeit".toCharArray());
        }
        return (X509Certificate) keyStore.getCertificate(name);
    }

    @Test
    public void trustsAChainThatOneExtraStoreTrustsAndNoOther() throws Exception {
        File dir = folder.getRoot();
        X509Certificate trusted = selfSigned(dir, "trusted");
        X509Certificate stranger = selfSigned(dir, "stranger");
        KeyStore extra = KeyStore.getInstance("PKCS12");
        // load(null, null) creates an empty in-memory store. This must be done before any entry
        // can be set.
        extra.load(null, null);
        extra.setCertificateEntry("trusted", trusted);

        CustomTrustManager manager = new CustomTrustManager(extra);
        manager.checkServerTrusted(new X509Certificate[] {trusted}, "RSA");
        // The stranger certificate is self-signed and is in no store, so the check has to throw.
        assertThrows(CertificateException.class,
                () -> manager.checkServerTrusted(new X509Certificate[] {stranger}, "RSA"));
        assertTrue(Arrays.asList(manager.getAcceptedIssuers()).contains(trusted));
    }
}
