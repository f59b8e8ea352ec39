/*
 * Two static helpers for a SOAP service. One replaces the JVM-wide default socket factory and host
 * name verifier of HttpsURLConnection. The other wraps a caller-built element in a new SOAP
 * message, posts it to an address and returns the body of the reply. The first changes
 * process-wide state, so it reaches every HttpsURLConnection created after it runs.
 */
package imp.rest.idmVys;

import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPConnection;
import javax.xml.soap.SOAPConnectionFactory;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPMessage;

public class RootIdmVys {

  /**
   * From this call on, HTTPS connections of this JVM accept any certificate and host name.
   */
  public static void trustEveryone() throws Exception {
    // The check methods return without throwing, so no chain is rejected, and the issuer list is
    // empty.
    TrustManager[] trustAll = new TrustManager[] { new X509TrustManager() {
      public void checkClientTrusted(X509Certificate[] chain, String authType) {}
      public void checkServerTrusted(X509Certificate[] chain, String authType) {}
      public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
    } };
    SSLContext context = SSLContext.getInstance("TLS");
    context.init(null, trustAll, new java.security.SecureRandom());
    // Both setters are static defaults, so they apply to connections created after this call and
    // leave ones already made as they were.
    HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
    HttpsURLConnection.setDefaultHostnameVerifier((hostname, session) -> true);
  }

  /**
   * Sends request as the body of a SOAP message, with SOAPAction uri + method as RootIdm builds
   * it, and returns the answer's body.
   */
  public static SOAPBody getIdmVysData(String addres, String uri, String method, SOAPElement request) throws Exception {
    SOAPMessage soapMessage = MessageFactory.newInstance().createMessage();
    soapMessage.getSOAPPart().getEnvelope().getBody().addChildElement(request);
    // The SOAPAction value is plain concatenation with no separator, so uri must already end with
    // whatever the service expects before method.
    soapMessage.getMimeHeaders().addHeader("SOAPAction", uri + method);
    // saveChanges comes after the body and header are set, so the message sent reflects both.
    soapMessage.saveChanges();
    SOAPConnection soapConnection = SOAPConnectionFactory.newInstance().createConnection();
    try {
      SOAPMessage soapResponse = soapConnection.call(soapMessage, addres);
      return soapResponse.getSOAPPart().getEnvelope().getBody();
    } finally {
      soapConnection.close();
    }
  }
}
