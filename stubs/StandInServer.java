// Stand-in server for the remote systems that the import jobs call and that can't be had here:
// Bakalari, Sapeli and Edupage (REST, XML), Edookit (REST, XML, HMAC-signed), ISIC and Sigma
// (REST, JSON), IDM and IdmVys (SOAP). It checks the credentials in credentials.properties beside
// it and answers 401 (SOAP: an empty session or a Fault) to others; the records come from the
// files in the data folder it is given, read anew on every request (see README.md).
// Start: java stubs/StandInServer.java PORT DATA_DIR stubs/credentials.properties

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class StandInServer {
    static Path data;
    static final Properties cred = new Properties();
    static final Set<String> sessions = ConcurrentHashMap.newKeySet();

    public static void main(String[] args) throws Exception {
        data = Paths.get(args[1]);
        try (InputStream in = Files.newInputStream(Paths.get(args[2]))) {
            cred.load(in);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", ex -> {
            try {
                handle(ex);
            } catch (Exception e) {
                e.printStackTrace();
                send(ex, 500, "text/plain", String.valueOf(e));
            }
        });
        server.start();
    }

    static void handle(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getPath();
        Map<String, String> query = query(ex.getRequestURI().getRawQuery());
        String[] parts = path.split("/");
        switch (parts[1]) {
            case "bakalari":
                if (basic(ex, "bakalari")) file(ex, "bakalari-" + parts[2] + ".xml", "application/xml");
                break;
            case "sapeli":
                if (cred.getProperty("sapeli.user").equals(query.get("oruser")) && cred.getProperty("sapeli.password").equals(query.get("orpassword"))) {
                    file(ex, "sapeli.xml", "application/xml");
                } else send(ex, 401, "text/plain", "unauthorized");
                break;
            case "edupage":
                if (cred.getProperty("edupage.apikey").equals(query.get("apikey"))) file(ex, "edupage.xml", "application/xml");
                else send(ex, 401, "text/plain", "unauthorized");
                break;
            case "edookit":
                if (edookitSigned(ex, path)) file(ex, "edookit-" + parts[parts.length - 1] + ".xml", "application/xml");
                else send(ex, 401, "text/plain", "unauthorized");
                break;
            case "isic":
                if (basic(ex, "isic")) file(ex, "isic.json", "application/json");
                break;
            case "sigma":
                if (basic(ex, "sigma")) file(ex, "sigma.json", "application/json");
                break;
            case "idm":
                soap(ex, idm(soapRequest(ex)));
                break;
            case "idmvys":
                soap(ex, idmVys(soapRequest(ex)));
                break;
            default:
                send(ex, 404, "text/plain", "not found");
        }
    }

    static boolean basic(HttpExchange ex, String service) throws IOException {
        String expected = "Basic " + Base64.getEncoder().encodeToString((cred.getProperty(service + ".user") + ":" + cred.getProperty(service + ".password")).getBytes(StandardCharsets.UTF_8));
        if (expected.equals(ex.getRequestHeaders().getFirst("Authorization"))) return true;
        send(ex, 401, "text/plain", "unauthorized");
        return false;
    }

    static boolean edookitSigned(HttpExchange ex, String path) throws Exception {
        String time = ex.getRequestHeaders().getFirst("com.edookit.Time");
        if (time == null || !cred.getProperty("edookit.client").equals(ex.getRequestHeaders().getFirst("com.edookit.Client"))) return false;
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(cred.getProperty("edookit.key").getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        StringBuilder hex = new StringBuilder();
        for (byte b : mac.doFinal((ex.getRequestMethod() + "+" + path.substring("/edookit".length()) + "+" + time + "+" + cred.getProperty("edookit.password")).getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return (cred.getProperty("edookit.mark") + ":" + hex).equals(ex.getRequestHeaders().getFirst("com.edookit.Auth"));
    }

    /** IDM: any method answers every record of idm.xml. */
    static String idm(Element request) throws Exception {
        return "<" + request.getLocalName() + "Response>" + children(load("idm.xml").getDocumentElement(), null) + "</" + request.getLocalName() + "Response>";
    }

    /** IdmVys: login gives a session; data, detail and logout need a live one. */
    static String idmVys(Element request) throws Exception {
        String method = request.getLocalName();
        String session = text(request, "uidSes");
        if (method.equals("login")) {
            String id = "";
            if (cred.getProperty("idmvys.gid").equals(text(request, "gid")) && cred.getProperty("idmvys.login").equals(text(request, "login"))
                    && cred.getProperty("idmvys.password").equals(text(request, "password"))) {
                id = UUID.randomUUID().toString();
                sessions.add(id);
            }
            return "<loginResponse><sessionId>" + id + "</sessionId></loginResponse>";
        }
        if (!sessions.contains(session)) return null;
        Element users = load("idmvys.xml").getDocumentElement();
        switch (method) {
            case "getUsers":
                return "<getUsersResponse>" + children(users, "detail") + "</getUsersResponse>";
            case "getUserDetail":
                NodeList list = users.getElementsByTagName("user");
                for (int i = 0; i < list.getLength(); i++) {
                    Element user = (Element) list.item(i);
                    if (text(user, "id").equals(text(request, "idUser"))) {
                        NodeList detail = user.getElementsByTagName("detail");
                        return "<getUserDetailResponse>" + (detail.getLength() > 0 ? children((Element) detail.item(0), null) : "") + "</getUserDetailResponse>";
                    }
                }
                return "<getUserDetailResponse/>";
            case "logout":
                sessions.remove(session);
                return "<logoutResponse/>";
            default:
                return null;
        }
    }

    static Element soapRequest(HttpExchange ex) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        Document doc = f.newDocumentBuilder().parse(new ByteArrayInputStream(ex.getRequestBody().readAllBytes()));
        Node body = doc.getElementsByTagNameNS("*", "Body").item(0);
        for (Node n = body.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) return (Element) n;
        }
        throw new IllegalArgumentException("empty SOAP body");
    }

    /** Answers the body content, or a Fault (HTTP 500) when it is null. */
    static void soap(HttpExchange ex, String content) throws IOException {
        int status = 200;
        if (content == null) {
            status = 500;
            content = "<soap:Fault><faultcode>soap:Client</faultcode><faultstring>invalid session</faultstring></soap:Fault>";
        }
        send(ex, status, "text/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
                + content + "</soap:Body></soap:Envelope>");
    }

    static Document load(String name) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(data.resolve(name).toFile());
    }

    static String text(Element e, String child) {
        NodeList list = e.getElementsByTagNameNS("*", child);
        if (list.getLength() == 0) list = e.getElementsByTagName(child);
        return list.getLength() == 0 ? "" : list.item(0).getTextContent();
    }

    /** The element's children as XML, leaving out those named skip. */
    static String children(Element e, String skip) throws Exception {
        StringWriter out = new StringWriter();
        var t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                Element copy = (Element) n.cloneNode(true);
                if (skip != null) {
                    NodeList s = copy.getElementsByTagName(skip);
                    while (s.getLength() > 0) s.item(0).getParentNode().removeChild(s.item(0));
                }
                t.transform(new DOMSource(copy), new StreamResult(out));
            }
        }
        return out.toString();
    }

    static void file(HttpExchange ex, String name, String type) throws IOException {
        Path p = data.resolve(name);
        if (Files.exists(p)) send(ex, 200, type, Files.readString(p));
        else send(ex, 404, "text/plain", "no data file " + name);
    }

    static Map<String, String> query(String raw) {
        Map<String, String> m = new HashMap<>();
        if (raw == null) return m;
        for (String pair : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            m.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return m;
    }

    static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
