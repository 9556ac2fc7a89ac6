// Stand-in for the service's socket download server (the ip/port get_data.php hands out): reads the 360-byte
// packet DownloadTask sends (hex of PacketBuffer's 176 bytes), checks user and purchase, streams the file from the offset.
package standin;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class SocketServer {
    private final ServerSocket server;
    private final Store store;

    private SocketServer(ServerSocket server, Store store) {
        this.server = server;
        this.store = store;
    }

    public static SocketServer start(Store store) {
        try {
            SocketServer s = new SocketServer(new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1")), store);
            daemon(s::acceptLoop);
            return s;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int port() {
        return server.getLocalPort();
    }

    public void close() {
        try {
            server.close();
        } catch (IOException ignored) {
        }
    }

    private static void daemon(Runnable r) {
        Thread t = new Thread(r, "standin-socket");
        t.setDaemon(true);
        t.start();
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket c = server.accept();
                daemon(() -> serve(c));
            } catch (IOException e) {
                return;
            }
        }
    }

    /** Reply: "0000" then the bytes from the offset; "0001" unknown user or password; "0002" user does not hold the file. */
    private void serve(Socket c) {
        try (c; OutputStream out = c.getOutputStream()) {
            byte[] buf = new byte[360];
            new DataInputStream(c.getInputStream()).readFully(buf);
            int n = 0;
            while (n < buf.length && buf[n] != 0) n++;
            byte[] p = new byte[n / 2];
            for (int i = 0; i < p.length; i++) p[i] = (byte) Integer.parseInt(new String(buf, i * 2, 2, StandardCharsets.US_ASCII), 16);
            String id = field(p, 10, 26), pw = field(p, 26, 50), name = field(p, 90, 160);
            long offset = 0;
            for (int i = 7; i >= 0; i--) offset = (offset << 8) | (p[168 + i] & 0xff);
            File f = null;
            String code = !store.checkUser(id, pw) ? "0001" : (f = store.fileFor(id, name)) == null ? "0002" : "0000";
            out.write(code.getBytes(StandardCharsets.US_ASCII));
            if (f == null) return;
            try (InputStream in = new FileInputStream(f)) {
                in.skipNBytes(Math.min(offset, f.length()));
                in.transferTo(out);
            }
        } catch (IOException | RuntimeException ignored) {
            // the client went away or sent garbage
        }
    }

    private static String field(byte[] p, int from, int to) {
        int end = from;
        while (end < to && p[end] != 0) end++;
        return new String(p, from, end - from, StandardCharsets.ISO_8859_1);
    }
}
