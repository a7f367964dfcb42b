/*
 * Tests ServerRequest against the Backend.DATA folder. Form fields must be POSTed in the order
 * they were added, GET parameters must be appended URL-encoded, and the JSON result must arrive on
 * the main thread. A refused request, a non-JSON answer, a bad URL and an unreachable server must
 * each end in onError. listen() attaches a listener that records the result, the thread it arrived
 * on and the number of errors.
 */
package com.jalvedor.lyfbz.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.jalvedor.lyfbz.Backend;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServerRequestTest {
    private static final String API = "http://appstore.example/api/get_wallpapers.php";

    private JSONObject mResult;
    /**
     * Recorded so the test can check delivery on the main looper's thread.
     */
    private Thread mResultThread;
    private int mErrors;

    @Before
    public void setUp() throws Exception {
        Backend.serve(Backend.DATA);
    }

    private ServerRequest listen(ServerRequest request) {
        request.setOnRequestCompleteListener(new ServerRequest.OnRequestCompleteListener() {
            public void onRequestComplete(JSONObject result) {
                mResult = result;
                mResultThread = Thread.currentThread();
            }

            public void onError() {
                mErrors++;
            }
        });
        return request;
    }

    /**
     * Adds the fields in the order count, source, start, id. The expected log line in the first
     * test depends on this order.
     */
    private static ServerRequest page(String url, String source) {
        ServerRequest request = ServerRequest.createUrlRequest(url);
        request.addPostParam("count", "2");
        request.addPostParam("source", source);
        request.addPostParam("start", "1");
        request.addPostParam("id", "test");
        return request;
    }

    @Test
    public void postsTheFieldsInOrderAndHandsTheJsonBackOnTheMainThread() throws Exception {
        ServerRequest request = listen(page(API, "more"));
        request.addGetParam("v", "1");
        // A value containing a space, "&" and "=" must be encoded as "2%20%26x%3D3", with the
        // space as %20 rather than "+". Otherwise it would split into extra parameters.
        request.addGetParam("w", "2 &x=3");
        request.execute();
        Backend.await(() -> mResult != null);
        assertEquals(Looper.getMainLooper().getThread(), mResultThread);
        assertEquals(2, mResult.getJSONArray("wallpapers").length());
        assertTrue(mResult.getBoolean("more"));
        // The filter picks out this one request. The expected line pins the method, the encoded
        // query and the form body in insertion order.
        assertTrue(Backend.requests("?v=1&w=2").contains(
                "POST /api/get_wallpapers.php?v=1&w=2%20%26x%3D3 count=2&source=more&start=1&id=test"));
    }

    @Test
    public void refusedNotJsonBadUrlAndNoServerEachEndInOnError() throws Exception {
        // Three failures follow: an unknown source that the server refuses, an HTML page that is
        // not JSON, and a URL containing a space. They are awaited together, so their order does
        // not matter.
        listen(page(API, "nosuchsource")).execute();
        listen(ServerRequest.createUrlRequest("http://appstore.example/wallpaper_page.php")).execute();
        listen(ServerRequest.createUrlRequest("http://appstore.example/no page")).execute();
        Backend.await(() -> mErrors == 3);
        // With the server stopped, an otherwise valid request must also end in onError, and no
        // result may ever have been delivered.
        Backend.stop();
        listen(page(API, "more")).execute();
        Backend.await(() -> mErrors == 4);
        assertNull(mResult);
    }

    @Test
    public void aCancelledRequestNeverCallsBack() throws Exception {
        // Distinct query strings let the request log tell the cancelled request apart from the
        // control request.
        ServerRequest cancelled = listen(page(API + "?cancelled", "more"));
        cancelled.execute();
        cancelled.cancel();
        final JSONObject[] control = new JSONObject[1];
        ServerRequest other = page(API + "?control", "more");
        other.setOnRequestCompleteListener(new ServerRequest.OnRequestCompleteListener() {
            public void onRequestComplete(JSONObject result) {
                control[0] = result;
            }

            public void onError() {
            }
        });
        other.execute();
        // Also waits until the cancelled request has reached the server. This means its callbacks
        // must be suppressed even though an answer came back.
        Backend.await(() -> control[0] != null && Backend.requests("?cancelled").size() == 1);
        // An extra 300 ms allows any late callback to land before the check that none happened.
        long end = System.currentTimeMillis() + 300;
        Backend.await(() -> System.currentTimeMillis() > end);
        assertNull(mResult);
        assertEquals(0, mErrors);
    }
}
