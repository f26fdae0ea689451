/*
 * Exercises PPNetwork's request path against the PlatformServer double. Each test builds a
 * PPRequest, runs it through call, and checks the events its callback produced, in order. Before
 * each test the DEV API server is pointed at the double and an echo route is installed, so a
 * success shows exactly what was sent. Success carries the decoded value, while API error codes,
 * HTTP errors, bodies that are not the JSON envelope, and refused connections each fail with the
 * exception type and fields the assertions check.
 */
package com.brareno.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.brareno.base.callback.PPCallback;
import com.brareno.base.exception.PPException;
import com.brareno.network.api.model.JsonResult;
import com.brareno.network.exception.PPApiException;
import com.brareno.network.exception.PPNetworkException;
import com.brareno.network.model.HttpMethod;
import com.brareno.network.model.HttpScheme;
import com.brareno.network.model.PPApiServer;
import com.brareno.network.request.PPRequest;
import com.google.gson.reflect.TypeToken;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import platform.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class PPNetworkTest {
    /** Waits for a request's callbacks, which come on the main thread. */
    static <T> List<Object> call(PPRequest<?> request) throws InterruptedException {
        List<Object> events = new ArrayList<>();
        PPNetwork.requestCallback(request, new PPCallback<T>() {
            @Override
            public void onPrepare() {
                events.add("prepare");
            }

            @Override
            public void onSuccess(T result) {
                events.add(result);
            }

            @Override
            public void onFail(PPException exception) {
                events.add(exception);
            }

            @Override
            public void onComplete() {
                events.add("complete");
            }
        });
        // Polls up to 500 times, sleeping 10 ms and then running queued main-looper tasks, so it
        // gives up after about five seconds of sleeping; the three events end the wait early.
        for (int i = 0; i < 500 && events.size() < 3; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return events;
    }

    private static PPRequest<Object> echo(HttpMethod method, String path) {
        // Every request uses HTTPS and decodes a JsonResult around a string-keyed map, so
        // onSuccess gets that map.
        return new PPRequest<>(HttpScheme.HTTPS, method, path, new TypeToken<JsonResult<Map<String, Object>>>() {}.getType());
    }

    @Before
    public void pointAtServer() {
        PlatformServer.start();
        // Echoes the call; a "fail" param answers with that result code instead.
        PlatformServer.route("/echo/", call -> call.param("fail") != null
                ? PlatformServer.error(call.param("fail"), "failed " + call.path)
                : PlatformServer.ok(Map.of("method", call.method, "path", call.path, "params", call.params)));
        // Points DEV at the double's address and makes it the server PPNetwork sends to.
        PPApiServer.DEV.setAddress(PlatformServer.address());
        PPApiServer.DEV.setPrefix("");
        PPNetwork.setApiServer(PPApiServer.DEV);
    }

    @Test
    public void okEnvelopeGivesValueWithPathParamsFilled() throws Exception {
        // The provider placeholder takes its param's value, and the param is still sent; the null
        // ci param is left out, while the space and the ampersand reach the server unchanged.
        PPRequest<Object> request = echo(HttpMethod.POST, "/echo/{provider}/login");
        request.addParam("provider", "google play");
        request.addParam("name", "김 철수&co");
        request.addParam("ci", null);
        List<Object> events = call(request);

        assertEquals("prepare", events.get(0));
        assertEquals("complete", events.get(1));
        Map<?, ?> value = (Map<?, ?>) events.get(2);
        assertEquals("POST", value.get("method"));
        assertEquals("/echo/google play/login", value.get("path"));
        assertEquals(Map.of("provider", "google play", "name", "김 철수&co"), value.get("params"));

        PPRequest<Object> get = echo(HttpMethod.GET, "/echo/q");
        // On GET the int param arrives at the server as the string "2".
        get.addParam("page", 2);
        assertEquals(Map.of("page", "2"), ((Map<?, ?>) call(get).get(2)).get("params"));
    }

    @Test
    public void errorCodesAndTransportFailuresFail() throws Exception {
        PPRequest<Object> failing = echo(HttpMethod.POST, "/echo/x");
        // The fail param makes the echo answer with that result code; the exception exposes the
        // code, message, raw body and parsed error JSON.
        failing.addParam("fail", "20015");
        PPApiException api = (PPApiException) call(failing).get(2);
        assertEquals("20015", api.getResultCode());
        assertEquals("failed /echo/x", api.getErrorMessage());
        assertTrue(api.getRespBody().contains("20015"));
        assertEquals("20015", api.getErrorValue().get("result_code").getAsString());

        // An unrouted path gives HTTP 404 as a PPNetworkException.
        PPNetworkException notFound = (PPNetworkException) call(echo(HttpMethod.GET, "/nothing")).get(2);
        assertEquals(404, notFound.getResponseCode());

        // Not the envelope (an HTML page).
        assertTrue(call(echo(HttpMethod.GET, "/page/a")).get(2) instanceof PPNetworkException);

        // No server at that address.
        PPApiServer.DEV.setAddress("127.0.0.1:1");
        // With no connection made, the response code is 0; @Before resets the address for the next
        // test.
        PPNetworkException refused = (PPNetworkException) call(echo(HttpMethod.GET, "/echo/x")).get(2);
        assertEquals(0, refused.getResponseCode());
    }
}
