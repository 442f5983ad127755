// Stand-in for the servers this app talks to that can't be had here: the institute web service (the
// directory at institute-service.example and each institute's own service, SOAP 1.1) and the app store's
// details page (HTTPS, with the key pair in stubs/standin.p12). Its data: stubs/data/standin.txt.
// The SMS gateway is not rebuilt: the OTP it would text is printed and kept in `texted`.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

public class StandInServer {

    static final String DIRECTORY = "http://institute-service.example/ws_instituteApp.asmx";
    static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
    static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";

    final Map<String, String[]> institutes = new LinkedHashMap<>();
    final Map<String, String[]> users = new LinkedHashMap<>();
    public final Map<String, String> storeVersions = new ConcurrentHashMap<>();
    /** mobile number: the last OTP the SMS gateway would have texted to it */
    public final Map<String, String> texted = new ConcurrentHashMap<>();
    /** institute code|mobile number: the push token the app sent as FCM_id */
    public final Map<String, String> pushTokens = new ConcurrentHashMap<>();

    private final SecureRandom random = new SecureRandom();
    private HttpServer http;
    private HttpsServer https;

    public StandInServer(Path data) throws IOException {
        for (String line : Files.readAllLines(data)) {
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] f = line.split("\\|", -1);
            if (f[0].equals("institute")) {
                institutes.put(f[1], f);
            } else if (f[0].equals("user")) {
                users.put(f[1] + "|" + f[2], f);
            } else if (f[0].equals("store")) {
                storeVersions.put(f[1], f[2]);
            }
        }
    }

    public void start() throws Exception {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        http.createContext("/", this::soap);
        http.start();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keys.load(in, "standin".toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, "standin".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.createContext("/store/apps/details", this::store);
        https.start();
    }

    public void stop() {
        http.stop(0);
        https.stop(0);
    }

    private void soap(HttpExchange exchange) throws IOException {
        String endpoint = "http://" + exchange.getRequestHeaders().getFirst("Host") + exchange.getRequestURI().getPath();
        Map<String, String> params = new LinkedHashMap<>();
        String method;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Element body = (Element) factory.newDocumentBuilder().parse(exchange.getRequestBody())
                    .getElementsByTagNameNS(ENV, "Body").item(0);
            Element call = next(body.getFirstChild());
            // The method is taken from the name of the body's first element, and the SOAPAction
            // header the client sends is never read, whereas an ASP.NET .asmx service, whose
            // address form this mimics, routes a request by its SOAPAction header by default.
            method = call.getLocalName();
            for (Element p = next(call.getFirstChild()); p != null; p = next(p.getNextSibling())) {
                params.put(p.getLocalName(), "true".equals(p.getAttributeNS(XSI, "nil")) ? null : p.getTextContent());
            }
        } catch (Exception e) {
            reply(exchange, 500, "text/xml", fault("unreadable request: " + e));
            return;
        }
        StringBuilder records = new StringBuilder();
        String[] service = instituteAt(endpoint);
        if (method.equals("SendInstituteCode") && endpoint.equals(DIRECTORY)) {
            String[] institute = institutes.get(params.get("InstituteCode"));
            if (institute != null) {
                record(records, "institute_name", institute[2], "institute_code", institute[1],
                        "institute_URL", institute[3], "institute_db", institute[4]);
            }
        } else if (method.equals("SendMobileVerificationCode") && service != null) {
            sendMobileVerificationCode(service, params, records);
        } else {
            reply(exchange, 500, "text/xml", fault("no method " + method + " at " + endpoint));
            return;
        }
        reply(exchange, 200, "text/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"" + ENV
                + "\"><soap:Body><" + method + "Response xmlns=\"http://tempuri.org/\"><" + method + "Result>" + records
                + "</" + method + "Result></" + method + "Response></soap:Body></soap:Envelope>");
    }

    private void sendMobileVerificationCode(String[] institute, Map<String, String> params, StringBuilder records) {
        String mobile = params.get("reg_mobile_no");
        String[] user = institute[1].equals(params.get("institute_code")) ? users.get(institute[1] + "|" + mobile) : null;
        if (user == null) {
            record(records, "return_value1", "Not Exist", "return_value2", "", "return_value3", "", "return_value4", "",
                    "return_value5", "", "return_value6", "", "return_value7", "", "return_value8", "", "return_value9", "");
            return;
        }
        if (params.get("FCM_id") != null) {
            pushTokens.put(institute[1] + "|" + mobile, params.get("FCM_id"));
        }
        String otp = "";
        if (institute[5].equals("success")) {
            otp = String.format("%06d", random.nextInt(1000000));
            texted.put(mobile, otp);
            System.out.println("[SMS gateway stand-in] to " + mobile + ": your OTP is " + otp);
        }
        record(records, "return_value1", "Exist", "return_value2", institute[5], "return_value3", otp,
                "return_value4", user[3], "return_value5", user[4], "return_value6", user[5],
                "return_value7", user[6], "return_value8", user[7], "return_value9", user[8]);
    }

    private String[] instituteAt(String endpoint) {
        for (String[] institute : institutes.values()) {
            if (institute[3].equals(endpoint)) {
                return institute;
            }
        }
        return null;
    }

    private void store(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getQuery();
        String version = query != null && query.startsWith("id=") ? storeVersions.get(query.substring(3).split("&")[0]) : null;
        if (version == null) {
            reply(exchange, 404, "text/html", "<html><body>Not found</body></html>");
        } else {
            reply(exchange, 200, "text/html; charset=utf-8", "<html><body><h1>" + escape(query.substring(3))
                    + "</h1><div>Current Version</div><div itemprop=\"softwareVersion\"> " + escape(version) + " </div></body></html>");
        }
    }

    private static void record(StringBuilder records, String... fields) {
        records.append("<Table>");
        for (int i = 0; i < fields.length; i += 2) {
            records.append('<').append(fields[i]).append('>').append(escape(fields[i + 1])).append("</").append(fields[i]).append('>');
        }
        records.append("</Table>");
    }

    private static String fault(String message) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"" + ENV + "\"><soap:Body><soap:Fault>"
                + "<faultcode>soap:Client</faultcode><faultstring>" + escape(message) + "</faultstring></soap:Fault></soap:Body></soap:Envelope>";
    }

    private static void reply(HttpExchange exchange, int status, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Element next(Node node) {
        while (node != null && node.getNodeType() != Node.ELEMENT_NODE) {
            node = node.getNextSibling();
        }
        return (Element) node;
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
