/*
 * Holds one download item's fields as public values that other code reads and sets directly. The
 * two constructors fill different subsets: the first takes localPath, and the second takes
 * playTime, boardIdx and downSeq and also copies size2 into summary. Fields that a constructor
 * does not take keep Java's defaults of null, 0 or false.
 */
package com.selnenix.free.todisk.model;

public class DownloadItem {

    public String size2;
    public String summary;
    public int category;
    public String encodeHash;
    public int boardIdx;
    public String titleUrl;
    public int fileIdx;
    public String realName;
    public int downSeq;
    public String playTime;
    public String userId;
    public String requestFileName;
    public String localPath;
    /**
     * Starts false under both constructors and changes only through setDownloaded or direct
     * assignment.
     */
    public boolean downloaded;


    public DownloadItem(int fileIdx, String realName, String titleUrl, String encodeHash,
                        String size2, String userId, int category, String localPath,
                        String requestFileName) {
        this.fileIdx = fileIdx;
        this.realName = realName;
        this.titleUrl = titleUrl;
        this.size2 = size2;
        this.userId = userId;
        this.category = category;
        this.encodeHash = encodeHash;
        this.localPath = localPath;
        this.requestFileName = requestFileName;
    }

    /**
     * summary receives the same String as size2, so the two start equal; the first constructor
     * leaves summary null.
     */
    public DownloadItem(int fileIdx, String realName, String titleUrl, String playTime,
                        String encodeHash, int category, int boardIdx,
                        int downSeq, String size2, String userId, String requestFileName) {

        this.fileIdx = fileIdx;
        this.realName = realName;
        this.titleUrl = titleUrl;
        this.playTime = playTime;
        this.encodeHash = encodeHash;
        this.category = category;
        this.boardIdx = boardIdx;
        this.downSeq = downSeq;
        this.userId = userId;
        this.size2 = size2;
        this.summary = size2;
        this.requestFileName = requestFileName;
    }

    public int getFileIdx() {
        return fileIdx;
    }

    public void setDownloaded(boolean downloaded) {
        this.downloaded = downloaded;
    }

    public String getRealName() {
        return realName;
    }

    public String getTitleUrl() {
        return titleUrl;
    }

    public String getLocalPath() {
        return localPath;
    }

    public String getEncodeHash() {
        return encodeHash;
    }

    public boolean isDownloaded() {
        return downloaded;
    }

    public int getCategory() {
        return category;
    }

    public String getUserId() {
        return userId;
    }

    public String getRequestFileName() {
        return requestFileName;
    }
}
