/*
 * Runs the whole web application in Jetty in front of a small JDK HttpServer back end and checks
 * each proxy behaviour end to end. The back end records every request it receives in seen and
 * answers "reply " plus the URI it got. System properties point the proxy's back-end names at that
 * server and must be set before Jetty starts the webapp, so that they are in place when its
 * configuration is created. Each test gets a new Apache client, and the test then reads the
 * status, body and headers of the proxy's answer and what the back end saw.
 */
package com.landetia.wx.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.util.EntityUtils;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * Runs the web application as web.xml joins it, in Jetty, in front of a back end made here.
 */
public class ProxyWebAppTest
{
    /**
     * The key is sent as a query parameter. keyGateAnswers401WithoutTheKey shows that the gate
     * also accepts the name and the value in a different case.
     */
    private static final String KEY = "apikey=example-key";

    /** What reached the back end: "METHOD uri", then the headers and the body. */
    private static final List<String> seen = new CopyOnWriteArrayList<>();
    private static HttpServer backEnd;
    private static Server jetty;
    private static WebAppContext webapp;
    private static String base;

    /**
     * A new client per test starts with an empty cookie store. A session cookie from signIn
     * therefore never carries over into another test.
     */
    private CloseableHttpClient client;

    @BeforeClass
    public static void start() throws Exception {
        // Port 0 gives an ephemeral port. A backlog of 0 lets the system choose its default.
        backEnd = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every path goes to this one handler. It records the request, then replies with a body
        // that echoes the URI, so tests can tell which path and query the proxy forwarded.
        backEnd.createContext("/", exchange -> {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = exchange.getRequestBody()) {
                byte[] buf = new byte[1024];
                // The request body is read to the end, whether it came with a Content-Length or
                // chunked.
                for (int n; (n = in.read(buf)) != -1; ) {
                    body.write(buf, 0, n);
                }
            }
            // Only the header names are recorded, not their values. That is enough for the strip
            // tests to see which headers arrived.
            seen.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + "\n"
                    + exchange.getRequestHeaders().keySet() + "\n" + body.toString("UTF-8"));
            byte[] reply = ("reply " + exchange.getRequestURI()).getBytes(StandardCharsets.UTF_8);
            // Set-Cookie and Server are expected to be removed or replaced on the way back, while
            // X-Back is expected to pass through unchanged.
            exchange.getResponseHeaders().add("Set-Cookie", "be=1");
            exchange.getResponseHeaders().add("Server", "back-end");
            exchange.getResponseHeaders().add("X-Back", "yes");
            // 0 sends the reply chunked
            exchange.sendResponseHeaders(200, exchange.getRequestURI().getPath().startsWith("/chunked") ? 0 : reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        backEnd.start();
        // The URL ends in a slash. The part of the path after the back-end name is appended to it,
        // so /key/echo/a/b reaches the back end as /a/b.
        String backEndUrl = "http://127.0.0.1:" + backEnd.getAddress().getPort() + "/";
        // This is the property for the back-end name echo in paths like /key/echo/....
        // unknownBackEndNameAnswers500 shows the proxy looking up proxy.<name>.url.
        System.setProperty("proxy.echo.url", backEndUrl);
        // The @username@ token in this URL is replaced with the signed-in user's name, so
        // /user/mine/p reaches the back end as /alice/p.
        System.setProperty("proxy.mine.url", backEndUrl + "@username@/");
        // The idle monitor runs often and closes what idles half a second; keep-alive outlasts that.
        System.setProperty("wxproxy.http.client.default.timeout", "60000");
        System.setProperty("wxproxy.http.client.connection.monitor.max.idle", "500");
        System.setProperty("wxproxy.quartz.http.idle.connection.trigger.start.delay", "250");
        System.setProperty("wxproxy.quartz.http.idle.connection.trigger.repeat.interval", "250");

        jetty = new Server();
        ServerConnector connector = new ServerConnector(jetty);
        jetty.addConnector(connector);
        // The webapp is served from the source folder, so its web.xml is read as deployed. Parent
        // loader priority makes the webapp load classes from the test's class path first. That is
        // why getBean with the test's PoolingHttpClientConnectionManager class finds the webapp's
        // pool.
        webapp = new WebAppContext("src/main/webapp", "/");
        webapp.setParentLoaderPriority(true);
        jetty.setHandler(webapp);
        jetty.start();
        // The connector was given no port, so the port it actually bound is read only after start.
        base = "http://127.0.0.1:" + connector.getLocalPort();
    }

    @AfterClass
    public static void stop() throws Exception {
        // Jetty is stopped before the back end. stop(0) closes the back end without waiting for
        // open exchanges.
        jetty.stop();
        backEnd.stop(0);
    }

    @Before
    public void newClient() {
        // seen is cleared so that each test's indexes start at 0. The list is a
        // CopyOnWriteArrayList because back-end handler threads add to it while the test thread
        // reads it.
        seen.clear();
        client = HttpClients.createDefault();
    }

    private HttpResponse send(HttpUriRequest request) throws Exception {
        // Reading the whole entity also releases the connection. The in-memory replacement lets
        // body() be called more than once on the same response, as the chunked check does.
        HttpResponse response = client.execute(request);
        // keep the body readable after the connection goes back
        response.setEntity(new StringEntity(EntityUtils.toString(response.getEntity()), StandardCharsets.UTF_8));
        return response;
    }

    private HttpResponse get(String path) throws Exception {
        return send(new HttpGet(base + path));
    }

    private static int status(HttpResponse response) {
        return response.getStatusLine().getStatusCode();
    }

    private static String body(HttpResponse response) throws Exception {
        return EntityUtils.toString(response.getEntity());
    }

    /**
     * The login form is posted with fixed credentials. The default client does not follow a 302
     * after a POST, so the redirect itself is asserted. The session cookie it sets stays in this
     * test's client for the later requests.
     */
    private void signIn() throws Exception {
        HttpPost login = new HttpPost(base + "/login");
        login.setEntity(new StringEntity("username=alice&password=alice-password",
                org.apache.http.entity.ContentType.APPLICATION_FORM_URLENCODED));
        assertEquals(302, status(send(login)));
    }

    @Test
    public void forwardsGetWithPathAndQueryAndPostWithBody() throws Exception {
        // Both the path after the back-end name and the full query, key included, reach the back
        // end unchanged.
        HttpResponse response = get("/key/echo/a/b?x=1&" + KEY);
        assertEquals(200, status(response));
        assertEquals("reply /a/b?x=1&" + KEY, body(response));

        // seen index 1 is this POST and index 2 is the chunked one, because the GET above was
        // index 0.
        HttpPost post = new HttpPost(base + "/key/echo/p?" + KEY);
        post.setEntity(new StringEntity("hello body"));
        assertEquals(200, status(send(post)));
        assertTrue(seen.get(1), seen.get(1).startsWith("POST /p?" + KEY + "\n"));
        assertTrue(seen.get(1), seen.get(1).endsWith("\nhello body"));

        StringEntity chunkedBody = new StringEntity("chunked body");
        // A chunked entity is sent with Transfer-Encoding instead of a Content-Length. The body
        // must still arrive whole.
        chunkedBody.setChunked(true);
        post.setEntity(chunkedBody);
        assertEquals(200, status(send(post)));
        assertTrue(seen.get(2), seen.get(2).endsWith("\nchunked body"));

        // For paths under /chunked the back end replies chunked. The proxy's answer is expected to
        // carry a Content-Length equal to the body length and no Transfer-Encoding. The body is
        // ASCII, so its character count equals its byte count.
        response = get("/key/echo/chunked?" + KEY);
        assertEquals("reply /chunked?" + KEY, body(response));
        assertNull(response.getFirstHeader("Transfer-Encoding"));
        assertEquals(Integer.toString(body(response).length()), response.getFirstHeader("Content-Length").getValue());
    }

    @Test
    public void keyGateAnswers401WithoutTheKey() throws Exception {
        // With no key and with a wrong value the answer is 401. With the parameter name and value
        // in a different case it is 200. Only that last request may reach the back end, so seen
        // holds exactly one entry.
        assertEquals(401, status(get("/key/echo/k")));
        assertEquals(401, status(get("/key/echo/k?apikey=wrong")));
        assertEquals(200, status(get("/key/echo/k?APIKEY=Example-Key")));
        assertEquals(1, seen.size());
    }

    @Test
    public void loginGateLetsThroughAfterSignIn() throws Exception {
        // Without a sign-in the /user gate answers 401 with a text body. After signIn, the same
        // client with its session cookie gets 200.
        HttpResponse response = get("/user/echo/u");
        assertEquals(401, status(response));
        assertTrue(body(response).contains("Not Logged In"));
        signIn();
        assertEquals(200, status(get("/user/echo/u")));
    }

    @Test
    public void sessionGateNeedsASession() throws Exception {
        // The /session gate also rejects a client that has no session, with its own message.
        HttpResponse response = get("/session/echo/s");
        assertEquals(401, status(response));
        assertTrue(body(response).contains("No session associated with user"));
        signIn();
        assertEquals(200, status(get("/session/echo/s")));
    }

    @Test
    public void stripsConfiguredHeadersBothWays() throws Exception {
        HttpGet request = new HttpGet(base + "/key/echo/h?" + KEY);
        request.addHeader("Cookie", "c=1");
        request.addHeader("X-Front", "kept");
        HttpResponse response = send(request);
        assertEquals(200, status(response));
        // The names are lowercased before the check, so a match does not depend on how the back
        // end spells the header names.
        String headers = seen.get(0).toLowerCase();
        assertTrue(headers, headers.contains("x-front"));
        assertTrue(headers, !headers.contains("cookie"));
        assertEquals("yes", response.getFirstHeader("X-Back").getValue());
        assertNull(response.getFirstHeader("Set-Cookie"));
        // The Server header must still be present, otherwise getValue would throw. The check is
        // only that it is no longer the back end's value.
        assertTrue(!"back-end".equals(response.getFirstHeader("Server").getValue()));

        // the back end's cookie is not kept for the next request
        get("/key/echo/h2?" + KEY);
        assertTrue(seen.get(1), !seen.get(1).toLowerCase().contains("cookie"));
    }

    @Test
    public void repeatedGetIsAnsweredFromTheCache() throws Exception {
        // The second request has the same parameters in another order. It must get the same body
        // without reaching the back end, so seen holds one entry. Its cached response has no
        // Set-Cookie either.
        HttpResponse first = get("/key/echo/c?x=1&" + KEY);
        HttpResponse second = get("/key/echo/c?" + KEY + "&x=1");
        assertEquals(200, status(second));
        assertEquals(body(first), body(second));
        assertNull(second.getFirstHeader("Set-Cookie"));
        assertEquals(1, seen.size());
    }

    @Test
    public void markupIsRemovedFromQueryValues() throws Exception {
        // The query value decodes to a bold tag around x, a script element and then "hi". The back
        // end must receive only "xhi", with the tags removed and the script element removed
        // together with its content.
        assertEquals(200, status(get("/key/echo/m?q=%3Cb%3Ex%3C%2Fb%3E%3Cscript%3Ealert(1)%3C%2Fscript%3Ehi&" + KEY)));
        assertTrue(seen.get(0), seen.get(0).startsWith("GET /m?q=xhi&"));
    }

    @Test
    public void substitutesTheSignedInUsersValues() throws Exception {
        signIn();
        // @username@ is replaced in the back-end URL and in the query. ORG1 comes from
        // session-users.properties for alice, read by the session user service.
        HttpResponse response = get("/user/mine/p?u=@username@&o=@organization.code@");
        assertEquals("reply /alice/p?u=alice&o=ORG1", body(response));
        // The /session gate's chain substitutes as well, on a back end whose URL has no token.
        response = get("/session/echo/p?u=@username@");
        assertEquals("reply /p?u=alice", body(response));
    }

    @Test
    public void unknownBackEndNameAnswers500() throws Exception {
        // No property proxy.nowhere.url is set. Looking it up therefore fails with 500, and the
        // body names the property.
        HttpResponse response = get("/key/nowhere/x?" + KEY);
        assertEquals(500, status(response));
        assertTrue(body(response), body(response).startsWith("DynBEI Failed to look up back-end URL from property proxy.nowhere.url"));
    }

    @Test
    public void idleMonitorClosesIdlePooledConnections() throws Exception {
        WebApplicationContext spring = WebApplicationContextUtils.getWebApplicationContext(webapp.getServletContext());
        // The connection pool is taken from the webapp's own Spring context, so the test sees the
        // connections the proxy really uses.
        PoolingHttpClientConnectionManager pool = spring.getBean(PoolingHttpClientConnectionManager.class);
        get("/key/echo/i?" + KEY);
        // After one request, its connection is back in the pool and idle.
        assertEquals(1, pool.getTotalStats().getAvailable());
        // The monitor runs every 250 and closes what has idled 500. The test polls every 100 ms
        // for up to about 10 seconds and stops as soon as nothing is available.
        for (int i = 0; i < 100 && pool.getTotalStats().getAvailable() > 0; i++) {
            Thread.sleep(100);
        }
        assertEquals(0, pool.getTotalStats().getAvailable());
    }
}
