/*
 * Combines the platform's default trust store with any extra key stores into one X509 trust
 * manager. The constructor builds one TrustManagerFactory per store, the default first, and
 * gathers every X509TrustManager they yield. A server chain is accepted as soon as any gathered
 * manager accepts it. Client chains go only to the first manager, and the accepted issuers are the
 * union of all of them.
 */
package lannotro.tagmanager.sdk.util.network;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class CustomTrustManager implements X509TrustManager {

    /**
     * Managers are kept in factory order, so those from the default store come before those from
     * extraKeystores.
     */
    protected ArrayList<X509TrustManager> x509TrustManagers = new ArrayList<X509TrustManager>();

    public CustomTrustManager(KeyStore ... extraKeystores) {
        ArrayList<TrustManagerFactory> factories = new ArrayList<TrustManagerFactory>();

        try {
            // Add the default (built in) truststore.
            TrustManagerFactory defaultManager = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // The cast selects the KeyStore overload of init, and a null key store makes the
            // factory use the system default trust store.
            defaultManager.init((KeyStore)null);
            factories.add(defaultManager);

            // Add our custom truststores.
            for (KeyStore keyStore : extraKeystores) {
                TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                trustManagerFactory.init(keyStore);
                factories.add(trustManagerFactory);
            }
        }
        catch (NoSuchAlgorithmException e) {
            // Algorithm and key store failures are rethrown unchecked, so the constructor declares
            // no checked exceptions.
            throw new RuntimeException(e);
        }
        catch (KeyStoreException e) {
            throw new RuntimeException(e);
        }

        for(TrustManagerFactory trustManagerFactory : factories){
            // Find the X509 trust managers.
            for (TrustManager trustManager : trustManagerFactory.getTrustManagers()) {
                if (trustManager instanceof X509TrustManager) {
                    x509TrustManagers.add((X509TrustManager) trustManager);
                }
            }
        }

        // Without at least one manager, get(0) in checkClientTrusted would fail and no server
        // chain could ever be accepted.
        if (x509TrustManagers.size() == 0) {
            throw new RuntimeException("Could not find any X509TrustManagers to use");
        }
    }

    @Override
    public void checkClientTrusted(X509Certificate[] x509Certificates, String s) throws CertificateException {
        // Client certificates are only checked against the first trust manager.
        X509TrustManager trustManager = x509TrustManagers.get(0);
        trustManager.checkClientTrusted(x509Certificates, s);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] x509Certificates, String s) throws CertificateException {
        // Trust the certificate(chain) if one of the TrustManagers is happy with it.
        for (X509TrustManager trustManager : x509TrustManagers) {
            try {
                // A rejection from one manager is swallowed so the next can try; only when all
                // reject does the method throw a new CertificateException with no message or
                // cause.
                trustManager.checkServerTrusted(x509Certificates, s);
                // We're happy so no need to continue evaluating.
                return;
            }
            catch (CertificateException e) {}
        }
        // None of the TrustManagers trust the chain.
        throw new CertificateException();
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        ArrayList<X509Certificate> issuers = new ArrayList<X509Certificate>();
        for (X509TrustManager trustManager : x509TrustManagers) {
            // Issuers are appended per manager without removing duplicates, so a certificate
            // present in both the default and an extra store appears twice.
            issuers.addAll(Arrays.asList(trustManager.getAcceptedIssuers()));
        }
        return issuers.toArray(new X509Certificate[issuers.size()]);    }
}
