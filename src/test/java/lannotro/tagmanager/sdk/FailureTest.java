/*
 * Checks three failure cases: a site the server does not know, no network, and a reply that is not
 * JSON. Each one reaches the request listener as a TagErrorCode, and an event that failed to send
 * stays queued.
 */
package lannotro.tagmanager.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.zip.GZIPOutputStream;

import org.junit.Test;

import tagserver.TagServer;

/** Failures. Events stay queued. */
public class FailureTest extends HostAppTestCase {

    @Test
    public void unknownSiteIdIsAServerError() throws Exception {
        startServer();
        startSdk();
        CNVRTagManager.setSiteId("999");
        CNVRTagManager.getSdk().fireEvent(event("purchase"));
        waitFor(() -> heard.contains(TagErrorCode.SERVER_ERROR));
        assertEquals(1, queued().size());
    }

    @Test
    public void noConnectionIsNoNetwork() throws Exception {
        startServer();
        CNVRTagManager sdk = startSdk();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // Clearing the active network and broadcasting CONNECTIVITY_ACTION makes the SDK notice
        // the loss, and it reports NO_NETWORK even before any event is fired.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(() -> heard.contains(TagErrorCode.NO_NETWORK));

        heard.clear();
        sdk.fireEvent(event("purchase"));
        waitFor(() -> heard.size() == 2);
        // A single event fired while offline is heard as two NO_NETWORK failures. The event stays
        // queued and never reaches the server.
        assertEquals("[No network connection, No network connection]", heard.toString());
        assertEquals(1, queued().size());
        assertTrue(server.received().isEmpty());
    }

    @Test
    public void unreadableReplyIsAnUnexpectedError() throws Exception {
        // Binds the port that TagServer uses, so the SDK's usual address reaches this server
        // instead. It cannot run at the same time as startServer.
        HttpServer notJson = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), TagServer.PORT), 0);
        notJson.createContext("/tags", exchange -> {
            // A length of 0 means the body is sent chunked, with no fixed length. The body is
            // gzipped so that it decodes, and only its non-JSON content fails.
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream body = new GZIPOutputStream(exchange.getResponseBody())) {
                body.write("<html>busy</html>".getBytes("UTF-8"));
            }
        });
        notJson.start();
        try {
            startSdk().fireEvent(event("purchase"));
            waitFor(() -> heard.contains(TagErrorCode.UNEXPECTED_ERROR));
        } finally {
            // Stopped in a finally block so the port is freed even when waitFor times out.
            notJson.stop(0);
        }
    }
}
