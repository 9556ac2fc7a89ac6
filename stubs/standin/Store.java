// Stand-in of the service's server: its state (users, boards and files, purchases, wish list, attendance,
// notices, config), loaded from stubs/standin/standin-data.txt; the files it serves are made in a temp dir.
package standin;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.imageio.ImageIO;

public class Store {
    static class User { String id, pw, mbType, mbId; int points; }
    static class Board { int idx, category, price, commentCount, commentScore; String categoryName, title, quality, nickname, titleImg; List<FileRow> files = new ArrayList<>(); }
    static class FileRow { int idx; Board board; String realname, playTime, quality, hash; long size; File file; }
    static class Purchase { long pidx; String user; int board; LocalDate expiry; int count, limit; }
    static class Wish { String user; int board; Wish(String u, int b) { user = u; board = b; } }
    static class Prize { String code, name, angle; int points; }
    static class Attendance { String user; LocalDate date; Prize prize; boolean done; }

    final Map<String, String> config = new HashMap<>();
    final Map<String, User> users = new LinkedHashMap<>();
    final Map<Integer, Board> boards = new LinkedHashMap<>();
    final List<Purchase> purchases = new ArrayList<>();
    final List<Wish> wishes = new ArrayList<>();
    final Map<String, Integer> notices = new HashMap<>();
    final List<Prize> prizes = new ArrayList<>();
    final List<Attendance> attendances = new ArrayList<>();
    final List<Map<String, String>> apptreeInfos = new ArrayList<>();
    final File dir;
    long nextPidx = 1;

    Store(File dataFile) throws Exception {
        dir = Files.createTempDirectory("standin-files").toFile();
        dir.deleteOnExit();
        for (String line : Files.readAllLines(dataFile.toPath(), StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] f = line.split("\t");
            switch (f[0]) {
                case "config": config.put(f[1], f[2]); break;
                case "user": { User u = new User(); u.id = f[1]; u.pw = f[2]; u.points = Integer.parseInt(f[3]); users.put(u.id, u); break; }
                case "board": {
                    Board b = new Board(); b.idx = Integer.parseInt(f[1]); b.category = Integer.parseInt(f[2]); b.categoryName = f[3]; b.title = f[4];
                    b.price = Integer.parseInt(f[5]); b.quality = f[6]; b.nickname = f[7]; b.commentCount = Integer.parseInt(f[8]);
                    b.commentScore = Integer.parseInt(f[9]); b.titleImg = f[10]; boards.put(b.idx, b); break;
                }
                case "file": {
                    FileRow r = new FileRow(); r.idx = Integer.parseInt(f[1]); r.board = boards.get(Integer.parseInt(f[2])); r.realname = f[3];
                    r.playTime = f[5]; r.quality = f[6];
                    byte[] bytes = r.realname.endsWith(".zip") ? zipOfImages(3) : content(r.idx, Integer.parseInt(f[4]));
                    r.size = bytes.length; r.hash = hex(MessageDigest.getInstance("SHA-1").digest(bytes));
                    r.file = new File(dir, r.idx + "_" + r.realname); Files.write(r.file.toPath(), bytes); r.file.deleteOnExit();
                    r.board.files.add(r); break;
                }
                case "purchase": addPurchase(Long.parseLong(f[1]), f[2], Integer.parseInt(f[3]), Integer.parseInt(f[4]), Integer.parseInt(f[5]), Integer.parseInt(f[6])); break;
                case "wish": wishes.add(new Wish(f[1], Integer.parseInt(f[2]))); break;
                case "notice": notices.put(f[1], Integer.parseInt(f[2])); break;
                case "prize": { Prize p = new Prize(); p.code = f[1]; p.name = f[2]; p.angle = f[3]; p.points = Integer.parseInt(f[4]); prizes.add(p); break; }
                default: throw new IOException("unknown row: " + line);
            }
        }
    }

    /** Used by the socket server: the user's credentials. */
    public synchronized boolean checkUser(String id, String pw) {
        User u = id == null ? null : users.get(id);
        return u != null && u.pw.equals(pw);
    }

    /** Used by the socket server: the file named encode_hash + "_" + size, if the user holds a purchase of its board. */
    public synchronized File fileFor(String id, String requestFileName) {
        for (Board b : boards.values())
            for (FileRow r : b.files)
                if ((r.hash + "_" + r.size).equals(requestFileName) && purchaseOf(id, b.idx) != null) return r.file;
        return null;
    }

    Purchase purchaseOf(String user, int board) {
        for (Purchase p : purchases) if (p.user.equals(user) && p.board == board) return p;
        return null;
    }

    Purchase addPurchase(long pidx, String user, int board, int days, int count, int limit) {
        Purchase p = new Purchase(); p.pidx = pidx; p.user = user; p.board = board; p.expiry = LocalDate.now().plusDays(days);
        p.count = count; p.limit = limit; purchases.add(p); nextPidx = Math.max(nextPidx, pidx + 1);
        return p;
    }

    int config(String key) { return Integer.parseInt(config.get(key)); }

    /** Deterministic bytes of the given length. */
    static byte[] content(int seed, int size) {
        byte[] b = new byte[size];
        for (int i = 0; i < size; i++) b[i] = (byte) (seed * 31 + i * 7 + (i >> 8));
        return b;
    }

    /** A zip of n small PNG pages (page k has k stripes), entries under one folder, names in EUC-KR as the client reads them. */
    static byte[] zipOfImages(int n) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out, Charset.forName("EUC-KR"))) {
            for (int k = 1; k <= n; k++) {
                ZipEntry entry = new ZipEntry(String.format("comic01/%03d.png", k));
                entry.setTime(1500000000000L);          // fixed, so the zip's bytes (and hash) do not change
                zip.putNextEntry(entry);
                zip.write(png(k));
                zip.closeEntry();
            }
        }
        return out.toByteArray();
    }

    /** A small PNG page with k (1..5) stripes; also the title images the server hands out. */
    static byte[] png(int k) throws IOException {
        BufferedImage img = new BufferedImage(120, 160, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(240, 240 - 40 * k, 200));
        g.fillRect(0, 0, 120, 160);
        g.setColor(Color.DARK_GRAY);
        for (int s = 0; s < k; s++) g.fillRect(10, 20 + s * 30, 100, 15);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    static String sizeText(long n) {
        return n >= 1 << 20 ? String.format("%.1f MB", n / 1048576.0) : String.format("%.1f KB", n / 1024.0);
    }
}
