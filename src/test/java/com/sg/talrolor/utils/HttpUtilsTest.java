/*
 * Checks that HttpUtils returns the status code of a request or -1 when no answer can be had, and
 * which codes isOk and isReachable accept. Requests go to the stub server, which answers unknown
 * paths with 404.
 */
package com.sg.talrolor.utils;

import com.sg.talrolor.TestSupport;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class HttpUtilsTest {

    @Test
    void responseCodesAndMinusOneWhenNoAnswerCanBeHad() throws Exception {
        String closed;
        try (TestSupport.Server server = new TestSupport.Server()) {
            server.answer("/ok", 200, "ok").answer("/error", 500, "down").answer("/moved", 302, "");
            assertEquals(200, HttpUtils.getHttpResponseCode(server.url("/ok"), 0));
            assertEquals(500, HttpUtils.getHttpResponseCode(server.url("/error"), 1000));
            // A 302 answer counts as reachable; the 404 for an unknown path does not.
            assertTrue(HttpUtils.isReachable(server.url("/moved"), 1000));
            assertFalse(HttpUtils.isReachable(server.url("/missing"), 1000));
            closed = server.url("/ok");
        }
        // -1 is expected when the server is already closed, when the URL cannot be parsed, and in
        // the call with 0 as its third argument.
        assertEquals(-1, HttpUtils.getHttpResponseCode(closed, 1000));
        assertEquals(-1, HttpUtils.getHttpResponseCode("not a url", 1000));
        assertEquals(-1, HttpUtils.getHttpResponseCode(closed, 1000, 0));
    }

    @Test
    void redirectsCountAsReachable() {
        // isOk accepts every 2xx code and the redirects 301, 302, 304, 307 and 308. It rejects
        // 303, other codes below 200 or in the 3xx range, 4xx and 5xx codes, and -1.
        for (int code : new int[]{200, 204, 299, 301, 302, 304, 307, 308}) {
            assertTrue(HttpUtils.isOk(code), "" + code);
        }
        for (int code : new int[]{-1, 199, 300, 303, 401, 404, 407, 500}) {
            assertFalse(HttpUtils.isOk(code), "" + code);
        }
    }
}
