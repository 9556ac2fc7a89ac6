/*
 * Keeps a local SQLite table of download entries per user and answers the queries the download
 * screens need: inserting an entry, assigning and reassigning its queue number (down_seq),
 * recording a down_complete step, counting, listing and deleting entries. A caller must call
 * open() first, which builds the nested DatabaseHelper and stores one writable handle that every
 * other method shares, and call close() when done. Queue numbers are given per user as one more
 * than that user's current maximum, and finishing a download resets an entry's number to 0.
 * fetchUserContent also checks each listed file on disk and marks entries whose file already has
 * the recorded size as finished.
 */
package com.selnenix.free.todisk.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.selnenix.free.todisk.model.DownloadRecord;
import com.selnenix.free.todisk.util.AppCommon;
import com.selnenix.free.todisk.util.Logger;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class DownloadDatabase {

    private final Context context;
    private DatabaseHelper helper;
    /**
     * Null until open() runs; every query and update below goes through this handle, so calling
     * them before open() or after close() fails.
     */
    private SQLiteDatabase database;
    /**
     * Produces 14-digit year-to-second stamps in the device's default time zone; every stamp has
     * the same width and field order, so sorting down_regdate as text also sorts it by time.
     */
    private SimpleDateFormat dateFormat;

    /**
     * 생성자
     *
     * @param context 컨텍스트
     */
    public DownloadDatabase(Context context) {
        this.context = context;
        dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
    }

    /**
     * Returns one more than the highest down_seq among the user's rows, so a new entry lands at
     * the end of that user's queue; with no rows, ifnull turns the empty max into 0 and the result
     * is 1. Example: a user whose rows hold 0, 3 and 5 gets 6. Finished entries are reset to 0 by
     * updateDownComplete, so they stop counting toward the maximum.
     */
    public int getNextDownSeq(String userId) {
        int downSeq = 0;
        Cursor c = database.rawQuery("select ifnull(max(down_seq),0)+1 from todisk_content_down where user_id= ?", new String[]{String.valueOf(userId)});

        if (c != null) {
            if (c.moveToFirst()) {
                downSeq = c.getInt(0);
            }
        } else {
            downSeq = 0;
        }
        c.close();
        return downSeq;
    }

    /**
     * Writes one new row for the record with a fresh per-user queue number and the current time as
     * down_regdate; donwload_size and down_complete are not set, so the schema defaults of 0
     * apply. Columns declared NOT NULL, such as realname, size2, title_url, user_id and quality,
     * make the insert fail when the matching field is null.
     */
    public long insertContent(DownloadRecord data) {
        Logger.logTagged("DEBUG00", "[DbControl] DownMaxSeq() : " + getNextDownSeq(data.getUserId()) + ", 파일이름 : " + data.realName + ", 파일사이즈 : " + data.size + "/" + data.originalSize + ", 구매번호 : " + data.purchaseId + ", 화질 : " + data.quality);
        ContentValues initialValues = new ContentValues();
        initialValues.put("board_idx", data.boardIdx);
        initialValues.put("file_idx", data.fileIdx);
        initialValues.put("realname", data.realName);
        initialValues.put("size", data.size);
        initialValues.put("originalSize", data.originalSize);
        initialValues.put("size2", data.size2);
        initialValues.put("category", data.category);
        initialValues.put("encode_hash", data.playTime);
        initialValues.put("down_regdate", dateFormat.format(new Date(System.currentTimeMillis())));
        initialValues.put("play_time", data.encodeHash);
        initialValues.put("down_seq", getNextDownSeq(data.getUserId()));
        initialValues.put("title_url", data.titleUrl);
        initialValues.put("request_fileName", data.requestFileName);
        initialValues.put("total_cnt", data.getTotalCnt());
        initialValues.put("user_id", data.getUserId());
        initialValues.put("purchaseId", data.purchaseId);
        initialValues.put("quality", data.quality);

        // SQLiteDatabase.insert returns the new row ID, or -1 when the row could not be written,
        // for example because a NOT NULL column received null.
        return database.insert("todisk_content_down", null, initialValues);
    }

    /**
     * db에 접근하기 위해 open()으로 db를 열고 db를 사용한 다음 close()로 닫아준다.
     */
    public DownloadDatabase open() {
        // Each call creates a new helper; getWritableDatabase creates the table through onCreate
        // on first use and runs onUpgrade when the stored version is older than 3.
        helper = new DatabaseHelper(context);
        database = helper.getWritableDatabase();
        return this;
    }

    public void updateDownSeq(DownloadRecord data, int seq) {
        // Sets the queue number on every row whose file_idx and realname both match; the name is
        // bound as a parameter while the two numbers are written into the SQL text.
        String sql = "update todisk_content_down set down_seq = " + seq + " where file_idx =" + data.fileIdx + " and realname = ?";
        database.execSQL(sql, new Object[]{String.valueOf(data.realName)});
    }

    /**
     * True when at least one row, in any state and for any user, has this file_idx; moveToFirst
     * returns false on an empty result.
     */
    public boolean hasFileIdx(int fileIdx) {
        Cursor cursor = database.rawQuery("select file_idx from todisk_content_down" +
                " where file_idx =" + fileIdx, null);
        boolean found = (cursor != null) && cursor.moveToFirst();
        if (cursor != null) cursor.close();
        return found;
    }

    /**
     * Records a progress step on every row with this file_idx and stamps down_regdate with the
     * current time; returns true when at least one row changed. Step 2 is the value the other
     * queries treat as finished.
     */
    public boolean updateDownComplete(int fileIdx, int step) {
        ContentValues args = null;

        // Finishing also resets down_seq to 0, which takes the entry out of the per-user maximum
        // that getNextDownSeq reads.
        if (step == 2) {
            //다운로드 완료 시 순번을 초기화 시킨다.
            args = new ContentValues();
            args.put("down_complete", step);
            args.put("down_regdate", dateFormat.format(new Date(System.currentTimeMillis())));
            args.put("down_seq", 0);
        } else {
            args = new ContentValues();
            args.put("down_complete", step);
            args.put("down_regdate", dateFormat.format(new Date(System.currentTimeMillis())));
        }
        return database.update("todisk_content_down", args, "file_idx=" + fileIdx, null) > 0;
    }

    /**
     * Moves every row with this file_idx to another user and places it at the end of that user's
     * queue; returns true if any row changed.
     */
    public boolean updateUserId(int fileIdx, String userId) {
        ContentValues args = new ContentValues();
        args.put("user_id", userId);
        // The number is computed before the update runs, so it is based on the new user's existing
        // rows; if the row already belonged to that user, its own old number counts toward the
        // maximum.
        args.put("down_seq", getNextDownSeq(userId));

        return database.update("todisk_content_down", args, "file_idx=" + fileIdx, null) > 0;
    }

    /**
     * Counts the user's finished (down_complete = 2) rows on one board; the aggregate always
     * yields one row, so an empty match gives 0. The extra file_idx column in the select is not
     * read.
     */
    public int countCompleted(int boardIdx, String userId) {
        int cnt = 0;
        Cursor c = database.rawQuery("select count(file_idx), file_idx from todisk_content_down where board_idx =" + boardIdx + " and down_complete = 2" + " and user_id = ?", new String[]{String.valueOf(userId)});

        if (c != null) {
            if (c.moveToFirst()) {
                cnt = c.getInt(0);
            }
            c.close();
        }
        return cnt;
    }

    /**
     * True when any row has exactly this realname, whatever its state or user.
     */
    public boolean hasRealName(String realName) {
        Cursor cursor = database.rawQuery("select file_idx from todisk_content_down" +
                " where realname = ?", new String[]{String.valueOf(realName)});
        boolean found = (cursor != null) && cursor.moveToFirst();
        if (cursor != null) cursor.close();
        return found;
    }

    /**
     * Counts the user's rows on one board whose step is anything other than 2, including the
     * default 0 given at insert time.
     */
    public int countIncomplete(int boardIdx, String userId) {
        int cnt = 0;
        Cursor c = database.rawQuery("select count(file_idx) from todisk_content_down where board_idx =" + boardIdx + " and down_complete != 2" + " and user_id = ?", new String[]{String.valueOf(userId)});

        if (c != null) {
            if (c.moveToFirst()) {
                cnt = c.getInt(0);
            }
            c.close();
        }
        return cnt;
    }

    /**
     * Lists finished rows for every user, newest down_regdate first, and turns each into a record;
     * total_cnt and user_id are not selected, so those record fields stay at their defaults.
     */
    public ArrayList<DownloadRecord> fetchByCategory(int folderCode) {
        ArrayList<DownloadRecord> downList = new ArrayList<DownloadRecord>();

        String where = "";
        // A folder code of 0 means no category filter; any other value must equal the row's
        // category, e.g. 3 keeps only rows with category 3.
        if (folderCode == 0) {
            where = "down_complete = 2";
        } else {
            where = "down_complete = 2 and category = " + folderCode;
        }
        Cursor mCursor =
                database.query("todisk_content_down", new String[]{"file_idx",
                                "board_idx", "realname",
                                "size", "originalSize", "size2", "category", "encode_hash", "down_regdate", "play_time",
                                "donwload_size", "down_complete", "down_seq", "title_url", "request_fileName", "purchaseId", "quality"
                        }, where, null,
                        null, null, "down_regdate desc", null);

        if (mCursor != null) {
            while (mCursor.moveToNext()) {
                // The names todisk and todisk-journal match the database file that DatabaseHelper
                // opens in AppCommon.todiskPath and its SQLite journal, and rows with those names
                // are left out of the list.
                if (mCursor.getString(2).equals("todisk") || mCursor.getString(2).equals("todisk-journal")) {
                    continue;
                } else {
                    Logger.logTagged("DEBUG00", "[DbControl] fetchCategoryContent INSERT DOWNLIST " + "file_idx = " + mCursor.getInt(0) + " board_idx = " + mCursor.getInt(1) + " realname = " + mCursor.getString(2));
                    downList.add(new DownloadRecord.DownloadRecordBuilder().setFileIdx(mCursor.getInt(0))
                            .setBoardIdx(mCursor.getInt(1))
                            .setRealName(mCursor.getString(2))
                            .setSize(mCursor.getLong(3))
                            .setOriginalSize(mCursor.getLong(4))
                            .setSize2(mCursor.getString(5))
                            .setCategory(mCursor.getInt(6))
                            .setPlayTime(mCursor.getString(7))
                            .setLocalPath(mCursor.getString(8))
                            .setEncodeHash(mCursor.getString(9))
                            .setDownloadSize(mCursor.getLong(10))
                            .setDownComplete(mCursor.getInt(11))
                            .setDownSeq(mCursor.getInt(12))
                            .setTitleUrl(mCursor.getString(13))
                            .setRequestFileName(mCursor.getString(14))
                            .setPurchaseId(mCursor.getLong(15))
                            .setQuality(mCursor.getString(16))
                            .build());
                }
            }
            mCursor.close();
        }
        return downList;
    }


    /**
     * True when a row with this realname exists whose step is not 2, meaning an unfinished entry
     * of that name for any user.
     */
    public boolean hasIncompleteRealName(String realName) {
        Cursor cursor = database.rawQuery("select file_idx from todisk_content_down" +
                " where realname = ? and down_complete != 2", new String[]{String.valueOf(realName)});
        boolean found = (cursor != null) && cursor.moveToFirst();
        if (cursor != null) cursor.close();
        return found;

    }

    /**
     * Returns every user's finished rows in no set order, filling only fileIdx, realName and size;
     * every other record field keeps its default.
     */
    public ArrayList<DownloadRecord> fetchCompleted() {
        ArrayList<DownloadRecord> downList = new ArrayList<>();
        Cursor mCursor =
                database.query("todisk_content_down", new String[]{"file_idx",
                                "realname", "size"}, "down_complete = 2",
                        null, null, null, null, null);
        if (mCursor != null) {
            while (mCursor.moveToNext()) {
                downList.add(new DownloadRecord.DownloadRecordBuilder().setRealName(mCursor.getString(1))
                        .setSize(mCursor.getLong(2))
                        .setFileIdx(mCursor.getInt(0))
                        .build());
            }
            mCursor.close();
        }
        return downList;
    }

    /**
     * Deletes every row with this file_idx and returns true if at least one was removed.
     */
    public boolean deleteByFileIdx(int fileIdx) {
        Logger.logTagged("DEBUG00", "[DbControl] deleteStorageContent int : " + fileIdx);
        return database.delete("todisk_content_down", "file_idx =" + fileIdx, null) > 0;
    }

    /**
     * Returns the user_id of the first row found for this file_idx, or null when there is none;
     * with several matching rows, the one returned depends on the order SQLite gives them.
     */
    public String getUserIdByFileIdx(int fileIdx) {
        Cursor mCursor = database.rawQuery("select user_id from todisk_content_down where file_idx =" + fileIdx, null);
        if (mCursor != null) {
            if (mCursor.moveToFirst()) {
                return mCursor.getString(0);
            }
        }
        return null;
    }

    /**
     * 상태와 유저별 조회
     *
     * @param state 상태
     * @return 다운로드 목록 (down_seq 오름차순)
     */
    public ArrayList<DownloadRecord> fetchUserContent(int state, String userId) {
        ArrayList<DownloadRecord> downList = new ArrayList<DownloadRecord>();

        String where;
        // Only state 1 selects unfinished rows; every other value, not just 2, selects finished
        // ones.
        if (state == 1) {
            // 미완료
            where = "down_complete != 2" + " and user_id = ?";
        } else {
            // 완료
            where = "down_complete = 2" + " and user_id = ?";
        }
        Cursor mCursor =
                database.query("todisk_content_down", new String[]{"file_idx",
                                "board_idx",
                                "realname",
                                "size",
                                "originalSize",
                                "size2", "category",
                                "encode_hash",
                                "down_regdate", "play_time",
                                "donwload_size", "down_complete",
                                "down_seq", "title_url", "request_fileName", "total_cnt", "user_id",
                                "purchaseId", "quality"
                        }, where, new String[]{String.valueOf(userId)},
                        null, null, "down_seq asc", null);

        if (mCursor != null) {
            while (mCursor.moveToNext()) {
                // The file is looked up by realname directly in AppCommon.todiskPath and compared
                // with the stored size, not originalSize. Example: a row with size 1000 whose file
                // is missing or 400 bytes long is returned; a 1000-byte file takes the branch
                // below instead.
                File file = new File(AppCommon.todiskPath + "/" + mCursor.getString(2));
                // 파일이 없거나 크기가 다르면 목록에 넣고, 크기가 같으면 다운로드 완료로 표시한다.
                if ((file.exists() && file.length() != mCursor.getLong(3)) || !file.exists()) {
                    downList.add(new DownloadRecord.DownloadRecordBuilder().setFileIdx(mCursor.getInt(0))
                            .setBoardIdx(mCursor.getInt(1))
                            .setRealName(mCursor.getString(2))
                            .setSize(mCursor.getLong(3))
                            .setOriginalSize(mCursor.getLong(4))
                            .setSize2(mCursor.getString(5))
                            .setCategory(mCursor.getInt(6))
                            .setPlayTime(mCursor.getString(7))
                            .setLocalPath(mCursor.getString(8))
                            .setEncodeHash(mCursor.getString(9))
                            .setDownloadSize(mCursor.getLong(10))
                            .setDownComplete(mCursor.getInt(11))
                            .setDownSeq(mCursor.getInt(12))
                            .setTitleUrl(mCursor.getString(13))
                            .setRequestFileName(mCursor.getString(14))
                            .setTotalCnt(mCursor.getInt(15))
                            .setUserId(mCursor.getString(16))
                            .setPurchaseId(mCursor.getLong(17))
                            .setQuality(mCursor.getString(18))
                            .build());
                } else if (file.exists() && file.length() == mCursor.getLong(3)) {
                    // Marks the row finished and resets its queue number while the cursor is still
                    // open, and leaves it out of the result; in the finished listing this means
                    // only rows whose file is missing or a different size appear, and matching
                    // rows get a new down_regdate.
                    updateDownComplete(mCursor.getInt(0), 2);
                }
            }
            mCursor.close();
        }
        return downList;
    }

    /**
     * The argument is appended after "in", so it must be a complete parenthesised SQL list such as
     * (3,7,12); returns true if any row was deleted.
     */
    public boolean deleteByFileIdIn(String fileIdx) {
        Logger.logTagged("DEBUG00", "[DbControl] deleteStorageContent String : " + fileIdx);
        return database.delete("todisk_content_down", "file_idx in " + fileIdx, null) > 0;
    }

    /**
     * Same contract as deleteByFileIdIn, except that each name in the list must be a quoted SQL
     * string literal, e.g. ('a.mp4','b.mp4').
     */
    public boolean deleteByRealNameIn(String realName) {
        Logger.logTagged("DEBUG00", "[DbControl] deleteStorageContentRealName String : " + realName);
        return database.delete("todisk_content_down", "realname in " + realName, null) > 0;

    }

    /**
     * Closes the shared handle, asks SQLite to free spare memory, then closes the helper; open()
     * must be called again before any further query.
     */
    public void close() {
        database.close();
        SQLiteDatabase.releaseMemory();
        helper.close();
    }

    /**
     * Opens the database file under AppCommon.todiskPath instead of the app's private database
     * folder, and owns the table's schema.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {

        /**
         * The id column is the only unique key; file_idx and realname are not unique, so the
         * updates and deletes keyed on them can touch several rows.
         */
        private static final String DATABASE_TODISK_TABLE_CREATE = "CREATE TABLE todisk_content_down ( " +
                "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "board_idx INTEGER NOT NULL, " +
                "file_idx INTEGER NOT NULL, " +
                "realname TEXT NOT NULL, " +
                "size LONG default 0," +
                "originalSize LONG default 0," +
                "size2 TEXT NOT NULL," +
                "category INTEGER not null , " +
                "encode_hash TEXT NOT NULL," +
                "down_regdate TEXT ," +
                "play_time TEXT not null," +
                "donwload_size LONG default 0," +
                "down_complete INTEGER default 0," +
                "down_seq INTEGER default 0 ," +
                "title_url TEXT not null," +
                "request_fileName TEXT not null, " +
                "total_cnt INTEGER default 0, " +
                "user_id TEXT NOT NULL, " +
                "purchaseId LONG default 0, " +
                "quality TEXT NOT NULL)";

        /**
         * Raising this number makes onUpgrade run on devices holding an older file, which discards
         * all stored rows.
         */
        private static final int DATABASE_VERSION = 3;

        public DatabaseHelper(Context context) {
            super(context, AppCommon.todiskPath + "/todisk", null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            Logger.logTagged("DEBUG00", "[DbControl] DATABASE_TODISK_TABLE_CREATE" + DATABASE_TODISK_TABLE_CREATE);
            db.execSQL(DATABASE_TODISK_TABLE_CREATE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            if (oldVersion >= newVersion) {
                return;
            }
            Logger.logTagged("DEBUG00", "[DbControl] UPGRADE" + DATABASE_TODISK_TABLE_CREATE);
            // Upgrading drops the table and recreates it empty through onCreate, so every row from
            // the older version is lost instead of migrated.
            db.execSQL("DROP TABLE IF EXISTS todisk_content_down");
            onCreate(db);
        }
    }
}
