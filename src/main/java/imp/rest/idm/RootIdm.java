/*
 * Sends one SOAP request to the given address and returns the body of the response; osoby builds
 * the request through createSOAPRequest and posts it.
 */
package imp.rest.idm;

import java.io.IOException;

import javax.xml.soap.MessageFactory;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPConnection;
import javax.xml.soap.SOAPConnectionFactory;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;
import javax.xml.soap.SOAPPart;

public class RootIdm {
  /**
   * The connection is closed before the body is returned, also when the call fails; callers read
   * the body afterwards.
   */
  public static SOAPBody osoby(String addres, String uri, String method) throws IOException, SOAPException, Exception {
    SOAPConnectionFactory soapConnectionFactory = SOAPConnectionFactory.newInstance();
    SOAPConnection soapConnection = soapConnectionFactory.createConnection();
    try {
      SOAPMessage soapResponse = soapConnection.call(createSOAPRequest(uri, method), addres);
      SOAPPart soapPart = soapResponse.getSOAPPart();
      SOAPEnvelope envelope = soapPart.getEnvelope();
      return envelope.getBody();
    } finally {
      soapConnection.close();
    }
  }

  /**
   * The request body is a single empty element named by method, in the namespace given by uri and
   * bound to the prefix urn.
   */
  private static SOAPMessage createSOAPRequest(String uri, String method) throws Exception {
    MessageFactory messageFactory = MessageFactory.newInstance();
    SOAPMessage soapMessage = messageFactory.createMessage();
    SOAPPart soapPart = soapMessage.getSOAPPart();
    // SOAP Envelope
    SOAPEnvelope envelope = soapPart.getEnvelope();
    envelope.addNamespaceDeclaration("urn", uri);
    // SOAP Body
    SOAPBody soapBody = envelope.getBody();
    soapBody.addChildElement(method, "urn");
    MimeHeaders headers = soapMessage.getMimeHeaders();
    // The SOAPAction value is uri and method joined with nothing between them, so uri must end the
    // way the service expects.
    headers.addHeader("SOAPAction", uri + method);
    // Applies the header and content changes to the message before it is returned for sending.
    soapMessage.saveChanges();
    return soapMessage;

  }
}
