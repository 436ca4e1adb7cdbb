/*
 * Stand-in for the provisioning web service (SOAP over HTTP, a sign-in service): answers the
 * authorize request with the SIP account that accounts.txt gives the WS_USER and WS_PASS, or with
 * a SOAP fault (HTTP 500) for credentials it does not know.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Document;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

public class ProvisioningService {
    private static final String ENVELOPE = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
            + "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">"
            + "<soap:Body>%s</soap:Body></soap:Envelope>";

    private final Accounts accounts;
    private final HttpServer server;

    /** Serves at the given URL, which must name this machine. */
    public ProvisioningService(URL url, Accounts accounts) throws IOException {
        this.accounts = accounts;
        server = HttpServer.create(new InetSocketAddress(url.getHost(), url.getPort()), 0);
        server.createContext(url.getPath(), this::authorize);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void authorize(HttpExchange exchange) throws IOException {
        String[] account = null;
        try {
            Document request = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(exchange.getRequestBody());
            String user = request.getElementsByTagName("WS_USER").item(0).getTextContent();
            String pass = request.getElementsByTagName("WS_PASS").item(0).getTextContent();
            account = accounts.byWsUser.get(user);
            if (account != null && !account[1].equals(pass)) {
                account = null;
            }
        } catch (Exception e) {
            account = null;
        }
        String body;
        int status;
        if (account == null) {
            status = 500;
            body = "<soap:Fault><faultcode>soap:Client</faultcode>"
                    + "<faultstring>Unauthorized</faultstring></soap:Fault>";
        } else {
            status = 200;
            body = "<authorizeResponse>"
                    + "<SIP_SERVER>" + accounts.server + "</SIP_SERVER>"
                    + "<SIP_PORT>" + accounts.port + "</SIP_PORT>"
                    + "<SIP_USERNAME>" + account[2] + "</SIP_USERNAME>"
                    + "<SIP_PASSWORD>" + account[3] + "</SIP_PASSWORD>"
                    + "<SIP_AUTHNAME>" + account[4] + "</SIP_AUTHNAME>"
                    + "<SIP_DOMAIN>" + accounts.domain + "</SIP_DOMAIN>"
                    + "<liberado>" + account[5] + "</liberado>"
                    + "</authorizeResponse>";
        }
        byte[] answer = String.format(ENVELOPE, body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(status, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }
}
