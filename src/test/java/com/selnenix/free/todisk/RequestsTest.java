/*
 * Tests of request classes run through execute as the app runs them, against answers the StandIn
 * server does not give. answering starts a local HttpServer that returns one fixed JSON text and
 * sets http.proxyPort to its port. run waits until the request's listener has been called and
 * checks it was called once. One test feeds MainTabActivity.requestData a file list with bad
 * records, one checks parsing of null, absent and text-typed fields, and one closes the server to
 * drive the error path.
 */
package com.selnenix.free.todisk;

import static com.selnenix.free.todisk.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.selnenix.free.todisk.activity.MainTabActivity;
import com.selnenix.free.todisk.database.DownloadDatabase;
import com.selnenix.free.todisk.network.BaseRequest;
import com.selnenix.free.todisk.request.AttendanceGetRequest;
import com.selnenix.free.todisk.request.DownloadListRequest;
import com.selnenix.free.todisk.request.EventNewCountRequest;
import com.selnenix.free.todisk.request.LoginRequest;
import com.selnenix.free.todisk.request.LoginRequest2;
import com.selnenix.free.todisk.request.SocketInfoRequest;
import com.selnenix.free.todisk.request.VersionRequest;
import com.selnenix.free.todisk.util.AppCommon;
import com.selnenix.free.todisk.util.Preferences;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import standin.StandIn;

/** The request classes on answers the stand-in never gives and on the error path, run through BaseRequest/RequestSender as the app runs them; the caller's skip of bad file records. */
@RunWith(TestSupport.Runner.class)
public class RequestsTest {
    private StandIn server;

    @Before
    public void setUp() {
        server = StandIn.start();
        TestSupport.login("tester", "test1234");
    }

    @After
    public void tearDown() {
        server.close();
    }

    /** Executes the request as the app does; waits for its listener (called once, success or error). */
    private static <T extends BaseRequest> T run(T request) {
        AtomicInteger calls = new AtomicInteger();
        request.execute(r -> calls.incrementAndGet());
        waitFor(() -> calls.get() > 0);
        // Exactly one call so far, whether the request succeeded or failed.
        assertEquals(1, calls.get());
        return request;
    }

    /** A server (set as the proxy) that answers every request with the given JSON text. */
    private static HttpServer answering(String json) throws Exception {
        // Port 0 lets the system pick a free loopback port.
        HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        s.createContext("/", ex -> {
            byte[] b = json.getBytes(StandardCharsets.UTF_8);
            // Status 200, with the exact byte length as the body size.
            ex.sendResponseHeaders(200, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        s.start();
        System.setProperty("http.proxyPort", String.valueOf(s.getAddress().getPort()));
        return s;
    }

    /** MainTabActivity.requestData registers the file records of a board, skipping short hashes and empty files. */
    @Test
    public void mainScreenSkipsFileRecordsWithShortHashOrNoSize() throws Exception {
        AppCommon.isReady = true;
        AppCommon.enableCache = true;
        AppCommon.isBusy = false;
        Preferences.put("telecom_check", Boolean.FALSE);
        MainTabActivity main = Robolectric.buildActivity(MainTabActivity.class).setup().get();
        // %2$d repeats the size as size_original and %3$d repeats the file index in realname; for
        // example format(row, "0123456789", 100, 9901) gives a 10-character hash, size 100 and
        // realname x9901.mp4.
        String row = "{\"encode_hash\":\"%s\",\"size\":%d,\"size_original\":%2$d,\"pidx\":7,\"file_idx\":%d,\"realname\":\"x%3$d.mp4\","
                + "\"size2\":\"1 KB\",\"category\":2,\"title_img\":\"t.jpg\",\"play_time\":\"00:01\",\"quality\":\"sd\"}";
        // Three records: 9901 has a short hash, 9902 has size 0, and 9903 is valid with a
        // 16-character hash and size 5.
        HttpServer odd = answering("{\"result_code\":\"0000\",\"total\":3,\"list\":[" + String.format(row, "0123456789", 100, 9901)
                + "," + String.format(row, "0123456789abcdef", 0, 9902) + "," + String.format(row, "0123456789abcdef", 5, 9903) + "]}");
        DownloadDatabase db = new DownloadDatabase(RuntimeEnvironment.getApplication()).open();
        try {
            main.requestData(990, "tester", "sd");
            // Waits for the valid record, then checks that the other two were skipped.
            waitFor(() -> db.hasFileIdx(9903));
            assertFalse(db.hasFileIdx(9901));           // hash of 10 chars
            assertFalse(db.hasFileIdx(9902));           // size 0
        } finally {
            odd.stop(0);
            // Removes the rows and stops the downloads the call started, even when an assertion
            // failed.
            for (int idx = 9901; idx <= 9903; idx++) db.deleteByFileIdx(idx);
            db.close();
            AppCommon.cancelDownloads();
        }
    }

    /** Answers the stand-in never gives: fields absent or null keep their defaults; counts sent as text. */
    @Test
    public void absentOrNullFieldsKeepDefaults() throws Exception {
        // Null or absent fields must leave the defaults: an empty ip, a null port and a zero
        // notice count.
        HttpServer s = answering("{\"result_code\":\"0009\",\"notice_cnt\":null,\"ip\":null,\"isCheck\":\"Y\",\"nowVersion\":null}");
        try {
            SocketInfoRequest info = run(new SocketInfoRequest("tester"));
            assertEquals("0009", info.resultCode);
            assertEquals("", info.ip);
            assertNull(info.port);
            assertEquals(0, run(new LoginRequest("tester", "test1234", "d")).noticeCount);
            VersionRequest v = run(new VersionRequest());
            assertEquals("Y", v.isCheck);
            assertNull(v.nowVersion);
        } finally {
            s.stop(0);
        }
        // Numbers sent as JSON strings still parse: "7" to 7, "22.5" to 22.5f, "12" to 12.
        s = answering("{\"result_code\":\"0000\",\"notice_cnt\":\"7\",\"itemAngle\":\"22.5\",\"exeCount\":\"12\"}");
        try {
            assertEquals(7, run(new LoginRequest2("tester", "test1234", "d")).noticeCount);
            assertEquals(7, run(new EventNewCountRequest("tester")).noticeCount);
            AttendanceGetRequest a = run(new AttendanceGetRequest("tester"));
            assertEquals(22.5f, a.itemAngle, 0f);
            assertEquals(12, a.exeCount);
        } finally {
            s.stop(0);
        }
    }

    /** With the server gone every request takes the error path: no success, nothing parsed, the listener still told (both execute forms). */
    @Test
    public void closedServerGivesNoSuccessAndCallsTheListener() {
        // With the StandIn server closed, the requests cannot connect.
        server.close();
        LoginRequest login = run(new LoginRequest("tester", "test1234", "d"));
        assertFalse(login.isSuccess());
        assertNull(login.resultCode);
        DownloadListRequest list = new DownloadListRequest(102, "tester", "sd");
        AtomicInteger calls = new AtomicInteger();
        // The second execute form, with null as its second argument, must also reach the listener.
        list.executeIn(r -> calls.incrementAndGet(), null);
        waitFor(() -> calls.get() == 1);
        assertFalse(list.isSuccess());
        // A failed list request leaves its item list empty, not null.
        assertTrue(list.getItems().isEmpty());
        // Started again so tearDown has a server to close.
        server = StandIn.start();
    }
}
