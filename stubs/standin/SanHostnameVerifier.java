/*
 * Stand-in for the platform's default hostname check (HttpsURLConnection.getDefaultHostnameVerifier()),
 * which on the JVM refuses every name. Accepts a name found among the DNS subject alternative names of
 * the peer certificate. Installed by HostStandIns.install().
 */
package standin;

import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;

public final class SanHostnameVerifier implements HostnameVerifier {

    private static final Integer DNS_NAME = 2;

    @Override
    public boolean verify(String hostname, SSLSession session) {
        try {
            X509Certificate cert = (X509Certificate) session.getPeerCertificates()[0];
            Collection<List<?>> names = cert.getSubjectAlternativeNames();
            if (names == null) {
                return false;
            }
            for (List<?> name : names) {
                // Only exact DNS names match, ignoring case; Android's default verifier also
                // accepts wildcard names and IP-address entries, which this refuses.
                if (DNS_NAME.equals(name.get(0)) && hostname.equalsIgnoreCase((String) name.get(1))) {
                    return true;
                }
            }
        } catch (SSLPeerUnverifiedException | CertificateParsingException e) {
            return false;
        }
        return false;
    }
}
