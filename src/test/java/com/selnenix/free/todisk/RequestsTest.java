package com.selnenix.free.todisk;

import static com.selnenix.free.todisk.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.selnenix.free.todisk.activity.MainTabActivity;
import com.selnenix.free.todisk.database.DownloadDatabase;
import com.selnenix.free.todisk.model.DownloadItem;
import com.selnenix.free.todisk.model.DownloadRecord;
import com.selnenix.free.todisk.network.BaseRequest;
import com.selnenix.free.todisk.request.AttendanceGetRequest;
import com.selnenix.free.todisk.request.AttendanceSetRequest;
import com.selnenix.free.todisk.request.DataListRequest;
import com.selnenix.free.todisk.request.DeleteRequest;
import com.selnenix.free.todisk.request.DownloadCheckRequest;
import com.selnenix.free.todisk.request.DownloadListRequest;
import com.selnenix.free.todisk.request.EventNewCountRequest;
import com.selnenix.free.todisk.request.LoginRequest;
import com.selnenix.free.todisk.request.LoginRequest2;
import com.selnenix.free.todisk.request.PaymentRequest;
import com.selnenix.free.todisk.request.SnsLoginRequest;
import com.selnenix.free.todisk.request.SocketInfoRequest;
import com.selnenix.free.todisk.request.VersionRequest;
import com.selnenix.free.todisk.util.AppCommon;
import com.selnenix.free.todisk.util.Preferences;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import standin.StandIn;

/** The request classes' parsing of each result code and field, run through BaseRequest/RequestSender as the app runs them. */
@RunWith(TestSupport.Runner.class)
public class RequestsTest {
    private StandIn server;

    @Before
    public void setUp() {
        server = StandIn.start();
        TestSupport.login("tester", "test1234");
        Preferences.remove("IS_CTRL");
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
        assertEquals(1, calls.get());
        return request;
    }

    /** A server (set as the proxy) that answers every request with the given JSON text. */
    private static HttpServer answering(String json) throws Exception {
        HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        s.createContext("/", ex -> {
            byte[] b = json.getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        s.start();
        System.setProperty("http.proxyPort", String.valueOf(s.getAddress().getPort()));
        return s;
    }

    /** Login answers: notice_cnt (slip 5.1: it was always 0), the UTF-8 failure msg, the id/pw/type handed back; the event count. */
    @Test
    public void loginAnswersGiveNoticeCountMessageAndCredentials() {
        LoginRequest auto = run(new LoginRequest("tester", "test1234", "dev-1"));
        assertEquals("0000", auto.resultCode);
        assertEquals(2, auto.noticeCount);
        LoginRequest wrong = run(new LoginRequest("tester", "nope", "dev-1"));
        assertEquals("0101", wrong.resultCode);
        assertEquals("아이디 또는 비밀번호가 일치하지 않습니다.", wrong.message);

        LoginRequest2 own = run(new LoginRequest2("guest", "guest1234", "dev-1"));
        assertEquals("0000", own.resultCode);
        assertEquals("guest1234", own.pw);
        LoginRequest2 ownWrong = run(new LoginRequest2("guest", "x", "dev-1"));
        assertEquals("0101", ownWrong.resultCode);
        assertEquals("아이디 또는 비밀번호가 일치하지 않습니다.", ownWrong.msg);
        assertEquals("x", ownWrong.pw);                 // no pw in the answer: the sent one stays

        SnsLoginRequest sns = run(new SnsLoginRequest("k123", "홍길동", "http://img/x.png", "ka", "dev-1"));
        assertEquals("0000", sns.resultCode);
        assertEquals("ka_k123", sns.id);
        assertEquals("ka", sns.type);
        assertEquals(12, sns.pw.length());
        SnsLoginRequest noAccount = run(new SnsLoginRequest("", "", "", "na", "dev-1"));
        assertEquals("0102", noAccount.resultCode);
        assertEquals("SNS 계정 정보가 없습니다.", noAccount.msg);
        assertNull(noAccount.id);

        assertEquals(2, run(new EventNewCountRequest("tester")).noticeCount);
        assertEquals(0, run(new EventNewCountRequest("guest")).noticeCount);
    }

    /** Purchased and wish rows land in DownloadItem's slots as own-gaps §3 says; EUC-KR text decoded; paging, all_total. */
    @Test
    public void dataListMapsPurchasedAndWishFieldsAndPages() {
        DataListRequest bought = run(new DataListRequest("tester", 20, 0, 2, 1));
        assertEquals(1, bought.totalCount);
        DownloadItem p = (DownloadItem) bought.getItems().get(0);
        assertEquals(102, p.fileIdx);
        assertEquals("샘플 만화 1권", p.realName);
        assertEquals("http://img.storage.example/102.jpg", p.encodeHash);
        assertEquals("업로더B", p.size2);
        assertEquals("이미지", p.userId);
        assertEquals(1, p.category);                    // file_cnt
        assertEquals("30일", p.localPath);              // expire_date
        assertEquals("sd", p.requestFileName);          // quality

        DataListRequest wish = run(new DataListRequest("tester", 20, 0, 3, 1));
        assertEquals(2, wish.totalCount);
        DownloadItem w = (DownloadItem) wish.getItems().get(0);
        assertEquals(101, w.fileIdx);
        assertEquals("테스트 영화 (고화질)", w.realName);
        assertEquals("9.0 KB", w.titleUrl);             // total_size
        assertEquals("3000", w.playTime);               // point
        assertEquals(4, w.boardIdx);                    // comment_count
        assertEquals(9, w.downSeq);                     // comment_score
        assertEquals("업로더A", w.size2);
        assertEquals("영화", w.userId);
        assertEquals("hd", w.requestFileName);

        DataListRequest second = run(new DataListRequest("tester", 1, 0, 3, 2));
        assertEquals(103, ((DownloadItem) second.getItems().get(0)).fileIdx);
        DataListRequest beyond = run(new DataListRequest("tester", 1, 0, 3, 3));
        assertTrue(beyond.getItems().isEmpty());
        assertEquals(2, beyond.totalCount);
        Preferences.putString("pw", "wrong");           // the list answers no rows for a wrong password
        assertEquals(0, run(new DataListRequest("tester", 20, 0, 3, 1)).getItems().size());
    }

    /** File records: requestFileName "<hash>_<size>" names the served file, totalCnt, purchase id; the caller skips short hashes and empty files. */
    @Test
    public void downloadListRecordsAndSkipOfBadRecords() throws Exception {
        DownloadListRequest list = run(new DownloadListRequest(102, "tester", "sd"));
        assertEquals("0000", list.resultCode);
        assertEquals(1, list.total);
        DownloadRecord r = (DownloadRecord) list.getItems().get(0);
        assertEquals(1003, r.fileIdx);
        assertEquals("sample_comic_01.zip", r.realName);
        assertEquals(r.getEncodeHash() + "_" + r.size, r.requestFileName);
        assertEquals(r.size, server.store().fileFor("tester", r.requestFileName).length());
        assertEquals(1, r.totalCnt);
        assertEquals(5001, r.purchaseId);
        assertEquals("tester", r.userId);
        assertEquals("sd", r.quality);
        DownloadListRequest none = run(new DownloadListRequest(102, "guest", "sd"));
        assertEquals("0201", none.resultCode);
        assertTrue(none.getItems().isEmpty());

        AppCommon.isReady = true;
        AppCommon.enableCache = true;
        AppCommon.isBusy = false;
        Preferences.put("telecom_check", Boolean.FALSE);
        MainTabActivity main = Robolectric.buildActivity(MainTabActivity.class).setup().get();
        String row = "{\"encode_hash\":\"%s\",\"size\":%d,\"size_original\":%2$d,\"pidx\":7,\"file_idx\":%d,\"realname\":\"x%3$d.mp4\","
                + "\"size2\":\"1 KB\",\"category\":2,\"title_img\":\"t.jpg\",\"play_time\":\"00:01\",\"quality\":\"sd\"}";
        HttpServer odd = answering("{\"result_code\":\"0000\",\"total\":3,\"list\":[" + String.format(row, "0123456789", 100, 9901)
                + "," + String.format(row, "0123456789abcdef", 0, 9902) + "," + String.format(row, "0123456789abcdef", 5, 9903) + "]}");
        DownloadDatabase db = new DownloadDatabase(RuntimeEnvironment.getApplication()).open();
        try {
            main.requestData(990, "tester", "sd");
            waitFor(() -> db.hasFileIdx(9903));
            assertFalse(db.hasFileIdx(9901));           // hash of 10 chars
            assertFalse(db.hasFileIdx(9902));           // size 0
        } finally {
            odd.stop(0);
            for (int idx = 9901; idx <= 9903; idx++) db.deleteByFileIdx(idx);
            db.close();
            AppCommon.cancelDownloads();
        }
    }

    /** purchase_check 0000/0201/0301 and zzim_payment refusals carry the server's UTF-8 msg. */
    @Test
    public void purchaseCheckAndPaymentCodesCarryTheMessage() {
        DownloadCheckRequest ok = run(new DownloadCheckRequest("tester", 102));
        assertEquals("0000", ok.resultCode);
        assertNull(ok.message);
        assertEquals("구매 내역이 없습니다.", run(new DownloadCheckRequest("guest", 102)).message);
        for (int i = 0; i < 3; i++) assertEquals("0000", run(new DownloadListRequest(102, "tester", "sd")).resultCode);
        DownloadCheckRequest used = run(new DownloadCheckRequest("tester", 102));     // the download limit (3) is used up
        assertEquals("0301", used.resultCode);
        assertEquals("재다운로드 기간/횟수를 초과하였습니다.", used.message);

        PaymentRequest poor = run(new PaymentRequest("guest", "guest1234", 101));
        assertEquals("0102", poor.resultCode);
        assertEquals("포인트가 부족합니다. (보유 100P)", poor.message);
        PaymentRequest badPw = run(new PaymentRequest("guest", "x", 103));
        assertEquals("0101", badPw.resultCode);
        assertEquals("비밀번호가 일치하지 않습니다.", badPw.message);
        PaymentRequest paid = run(new PaymentRequest("tester", "test1234", 103));
        assertEquals("0000", paid.resultCode);
        assertEquals("구매가 완료되었습니다.", paid.message);
    }

    /** get_version fields, get_data ip/port (the socket server), attendance_get 0000 → set → 0001, 0009 for an unknown user. */
    @Test
    public void versionSocketAndAttendanceFields() throws Exception {
        VersionRequest v = run(new VersionRequest());
        assertEquals("0000", v.resultCode);
        assertEquals("N", v.isCheck);
        assertEquals("1.0", v.nowVersion);
        assertEquals("com.selnenix.free.todisk", v.packageName);

        SocketInfoRequest s = run(new SocketInfoRequest("tester"));
        assertEquals("0000", s.resultCode);
        assertEquals("127.0.0.1", s.ip);
        new Socket(s.ip, s.port).close();

        AttendanceGetRequest first = run(new AttendanceGetRequest("tester"));
        assertEquals("0000", first.resultCode);
        assertEquals(45f * (Integer.parseInt(first.itemCode) - 1), first.itemAngle, 0f);
        assertEquals(0, first.exeCount);
        assertEquals("0000", run(new AttendanceSetRequest("tester", first.itemName, String.valueOf(first.itemAngle), first.itemCode)).resultCode);
        AttendanceGetRequest again = run(new AttendanceGetRequest("tester"));
        assertEquals("0001", again.resultCode);
        assertEquals(first.itemName, again.itemName);
        assertEquals(first.itemAngle, again.itemAngle, 0f);
        assertEquals(1, again.exeCount);
        AttendanceGetRequest nobody = run(new AttendanceGetRequest("nobody"));
        assertEquals("0009", nobody.resultCode);
        assertEquals("", nobody.itemName);
        assertEquals(0f, nobody.itemAngle, 0f);
    }

    /** Answers the stand-in never gives: fields absent or null keep their defaults; counts sent as text. */
    @Test
    public void absentOrNullFieldsKeepDefaults() throws Exception {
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

    /** zzim_delete / purchase_delete take a comma list of board ids; a second delete finds nothing. */
    @Test
    public void deleteTakesCommaListPerListType() {
        DeleteRequest wishes = run(new DeleteRequest("tester", "101,103", 3));
        assertEquals("0000", wishes.resultCode);
        DataListRequest left = run(new DataListRequest("tester", 20, 0, 3, 1));
        assertEquals(0, left.totalCount);
        assertTrue(left.getItems().isEmpty());
        assertEquals(1, run(new DataListRequest("tester", 20, 0, 2, 1)).totalCount);      // type 3 leaves purchases alone
        assertEquals("0000", run(new DeleteRequest("tester", "102", 2)).resultCode);
        assertEquals(0, run(new DataListRequest("tester", 20, 0, 2, 1)).totalCount);
        assertEquals("0201", run(new DeleteRequest("tester", "102", 2)).resultCode);
    }

    /** With the server gone every request takes the error path: no success, nothing parsed, the listener still told (both execute forms). */
    @Test
    public void closedServerGivesNoSuccessAndCallsTheListener() {
        server.close();
        LoginRequest login = run(new LoginRequest("tester", "test1234", "d"));
        assertFalse(login.isSuccess());
        assertNull(login.resultCode);
        DownloadListRequest list = new DownloadListRequest(102, "tester", "sd");
        AtomicInteger calls = new AtomicInteger();
        list.executeIn(r -> calls.incrementAndGet(), null);
        waitFor(() -> calls.get() == 1);
        assertFalse(list.isSuccess());
        assertTrue(list.getItems().isEmpty());
        server = StandIn.start();
    }
}
