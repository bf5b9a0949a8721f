/*
 * Checks two parts of the proxy layer. APIWAbileManager packets are built from an operation and
 * data, then read back from bytes. HttpUtils requests go to a local HttpServer that records each
 * header and the body, and the test checks what was sent and what is returned on success and on
 * refusal.
 */
package com.jaldevo.Wallet_E.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.jaldevo.Wallet_E.utils.proxy.APIWAbileManager;
import com.jaldevo.Wallet_E.utils.proxy.APIWAbileManager.APIWAbile_DEST;
import com.jaldevo.Wallet_E.utils.proxy.APIWAbileManager.APIWAbile_OPERATION;
import com.jaldevo.Wallet_E.utils.proxy.Utils;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProxyRulesTest {

    @Test
    public void buildsAndReadsPackets() {
        // A packet is one operation byte followed by the data unchanged. PASSTHROUGH with 0A FF
        // gives 050AFF, and operations with no data are that one byte alone.
        APIWAbileManager out = new APIWAbileManager(APIWAbile_DEST.GT, APIWAbile_OPERATION.PASSTHROUGH, new byte[] {0x0A, (byte) 0xFF});
        assertEquals("050AFF", Utils.bytes2hex(out.getPacket()));
        assertEquals("01", Utils.bytes2hex(new APIWAbileManager(APIWAbile_DEST.GT, APIWAbile_OPERATION.LINE_UP, null).getPacket()));
        assertEquals("10", Utils.bytes2hex(new APIWAbileManager(APIWAbile_DEST.GT, APIWAbile_OPERATION.LINE_DOWN, null).getPacket()));

        // Reading works the other way round, and hex2bytes accepts lower case.
        APIWAbileManager in = new APIWAbileManager(Utils.hex2bytes("050aff"));
        assertEquals(APIWAbile_OPERATION.PASSTHROUGH, in.getOperation());
        assertArrayEquals(new byte[] {0x0A, (byte) 0xFF}, in.getData());
        assertEquals(APIWAbile_OPERATION.ACK, new APIWAbileManager(Utils.hex2bytes("02")).getOperation());
        assertEquals(APIWAbile_OPERATION.NACK, new APIWAbileManager(Utils.hex2bytes("12")).getOperation());
        // An empty packet, or an operation byte it does not know, reads as UNKNOWN rather than
        // failing.
        assertEquals(APIWAbile_OPERATION.UNKNOWN, new APIWAbileManager(Utils.hex2bytes("")).getOperation());
        assertEquals(APIWAbile_OPERATION.UNKNOWN, new APIWAbileManager(Utils.hex2bytes("7F")).getOperation());
    }

    @Test
    public void sendsItsHeadersAndAnswersEmptyOnAStatusOtherThan200() throws Exception {
        Map<String, String> seen = new ConcurrentHashMap<String, String>();
        // Port 0 lets the system choose a free port, which is read back through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            // HttpServer stores header names with one capital followed by lower case, so the
            // asserts use X-openam-username and Content-type.
            ex.getRequestHeaders().forEach((k, v) -> seen.put(k, v.get(0)));
            // ISO-8859-1 keeps each byte of the body as one character.
            seen.put("body", new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1));
            // /refuse answers 401 with the same body, so only the status differs.
            boolean ok = !ex.getRequestURI().getPath().equals("/refuse");
            byte[] body = "{\"tokenId\":\"T0K\"}\n".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(ok ? 200 : 401, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            // The username and password headers carry the two arguments, and the token is read
            // from the tokenId field of the JSON answer.
            assertEquals("T0K", new HttpUtils(base + "/auth", HttpUtils.POST).getAuthOpenAMToken("SN1", "TID:1"));
            assertEquals("SN1", seen.get("X-openam-username"));
            assertEquals("TID:1", seen.get("X-openam-password"));
            assertEquals("application/json", seen.get("Content-type"));

            // sendRequest sends the token as a cookie, posts the body as given and returns the
            // answer without its trailing newline.
            assertEquals("{\"tokenId\":\"T0K\"}", new HttpUtils(base + "/forward", HttpUtils.POST).sendRequest("&deviceID=D&packet=01", "TOKEN"));
            assertEquals("iPlanetDirectoryPro=TOKEN", seen.get("Cookie"));
            assertEquals("&deviceID=D&packet=01", seen.get("body"));

            // Any status other than 200 gives an empty string from sendRequest, while
            // getAuthOpenAMToken fails with a JSONException.
            assertEquals("", new HttpUtils(base + "/refuse", HttpUtils.POST).sendRequest("", "TOKEN"));
            try {
                new HttpUtils(base + "/refuse", HttpUtils.POST).getAuthOpenAMToken("SN1", "TID1");
                fail();
            } catch (JSONException expected) {
            }
        } finally {
            // Stopped in finally, so a failed assert does not leave the port bound.
            server.stop(0);
        }
    }
}
