// Stand-in, on 127.0.0.1, for the two servers a video visit reaches: the organisation's web service
// (Telemedicine/SetConnectionStatus, SetStreamingStatus, EndVideoVisit) and the conference portal's
// SOAP service (joinConference). It answers from the visits it was given and records what it was sent.
package visitserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.vidyo.LmiDeviceManager.LmiEngine;

import org.w3c.dom.Document;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

public class VisitServer
{
    /** What the server knows and has recorded of one visit. */
    public static class Visit
    {
        final String conferenceId;
        final String pin;
        final String username;
        final String password;
        /** Each request in the order it came: its method, and ":" and the status for SetStreamingStatus. */
        public final List<String> requests = new CopyOnWriteArrayList<>();
        public volatile boolean ended;

        Visit(String conferenceId, String pin, String username, String password)
        {
            this.conferenceId = conferenceId;
            this.pin = pin;
            this.username = username;
            this.password = password;
        }
    }

    private final Map<String, Visit> visits = new ConcurrentHashMap<>();
    private final HttpServer server;
    private final LmiEngine engine;

    /**
     * Listens on a free port of 127.0.0.1. A good join tells the engine that the call started.
     */
    public VisitServer(LmiEngine engine) throws IOException
    {
        this.engine = engine;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String getUrl()
    {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public Visit addVisit(String videoKey, String conferenceId, String pin, String username, String password)
    {
        Visit visit = new Visit(conferenceId, pin, username, password);
        visits.put(videoKey, visit);
        return visit;
    }

    public void stop()
    {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException
    {
        try
        {
            Document request = DocumentBuilderFactory.newDefaultNSInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(exchange.getRequestBody().readAllBytes()));
            if ("joinConference".equals(exchange.getRequestHeaders().getFirst("SOAPAction")))
            {
                join(exchange, request);
                return;
            }
            Visit visit = visits.get(text(request, "VideoKey"));
            String path = exchange.getRequestURI().getPath();
            String method = path.substring(path.lastIndexOf('/') + 1);
            if (!method.matches("SetConnectionStatus|SetStreamingStatus|EndVideoVisit") || (visit == null && !method.equals("SetConnectionStatus")))
            {
                reply(exchange, 404, "text/plain", "No such visit or method");
                return;
            }
            String status = visit == null ? "UnknownVisit" : method.equals("SetConnectionStatus") && visit.ended ? "VisitEnded" : "OK";
            if (visit != null)
            {
                visit.requests.add(method.equals("SetStreamingStatus") ? method + ":" + text(request, "Status") : method);
                visit.ended |= method.equals("EndVideoVisit");
            }
            reply(exchange, 200, "application/xml", "<" + method + "Response><Status>" + status + "</Status></" + method + "Response>");
        }
        catch (Exception e)
        {
            reply(exchange, 400, "text/plain", e.toString());
        }
    }

    /**
     * Checks the Basic credentials, conference ID and PIN against the visits it knows.
     */
    private void join(HttpExchange exchange, Document request) throws IOException
    {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String credentials = authorization == null ? "" : new String(Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8);
        String conferenceId = text(request, "conferenceID");
        for (Visit visit : visits.values())
        {
            if (visit.conferenceId.equals(conferenceId) && (visit.username + ":" + visit.password).equals(credentials))
            {
                visit.requests.add("joinConference");
                if (visit.pin.equals(text(request, "pin")))
                {
                    reply(exchange, 200, "application/soap+xml", envelope("<v1:JoinConferenceResponse xmlns:v1=\""
                            + request.getElementsByTagNameNS("*", "pin").item(0).getNamespaceURI() + "\"><v1:OK>OK</v1:OK></v1:JoinConferenceResponse>"));
                    // A good join starts the call by raising CALL_STARTED directly on the engine
                    // object in this same process, so a test sees the event without any media
                    // session. A portal on another machine has no such reach into the app.
                    engine.raise(LmiEngine.CALL_STARTED, null);
                    return;
                }
                reply(exchange, 500, "application/soap+xml", fault("Wrong PIN"));
                return;
            }
        }
        reply(exchange, 500, "application/soap+xml", fault("Not authorized for this conference"));
    }

    private static String fault(String reason)
    {
        return envelope("<env:Fault><env:Code><env:Value>env:Sender</env:Value></env:Code><env:Reason><env:Text xml:lang=\"en\">" + reason
                + "</env:Text></env:Reason></env:Fault>");
    }

    private static String envelope(String body)
    {
        return "<env:Envelope xmlns:env=\"http://www.w3.org/2003/05/soap-envelope\"><env:Body>" + body + "</env:Body></env:Envelope>";
    }

    private static String text(Document document, String localName)
    {
        org.w3c.dom.Node node = document.getElementsByTagNameNS("*", localName).item(0);
        return node == null ? null : node.getTextContent();
    }

    private static void reply(HttpExchange exchange, int code, String type, String body) throws IOException
    {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(bytes);
        }
    }
}
