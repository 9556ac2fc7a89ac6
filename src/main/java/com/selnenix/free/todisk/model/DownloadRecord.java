/*
 * Holds one row of the download table as an object with public fields, built through the nested
 * DownloadRecordBuilder. Callers chain setters, each of which returns the same builder, and
 * build() copies the builder's values into a new record through the private constructor.
 * DownloadDatabase turns cursor rows into records this way and reads records back when inserting.
 * Fields whose setter was never called keep the builder's defaults of 0 or null, which is how
 * partial lists such as the completed-file list carry only a few values.
 */
package com.selnenix.free.todisk.model;

public class DownloadRecord {
    public int fileIdx;
    public String realName;
    public long size;
    public long originalSize;
    public String size2;
    public int category;
    public int boardIdx;
    public int downComplete;
    public int downSeq;
    public String playTime;
    /**
     * The builder has a tag field but no setter for it, so a tag reaches the record only when it
     * is assigned on the builder's public field before build().
     */
    public String tag;
    public int totalCnt;
    public long downloadSize;
    public String localPath;
    /**
     * Not part of the builder: each built record starts with false, changed only through
     * setDownloaded or direct assignment.
     */
    public boolean downloaded;
    public long purchaseId;
    public String quality;

    public String titleUrl;
    public String encodeHash;
    public String requestFileName;
    public String userId;

    /**
     * Reusable: build() reads the current values without clearing them, so calling it again yields
     * another record with the same values plus any changes made in between.
     */
    public static class DownloadRecordBuilder {
        public int fileIdx;
        public String realName;
        public long size;
        public long originalSize;
        public String size2;
        public int category;
        public int boardIdx;
        public String tag;
        public int downComplete;
        public int downSeq;
        public String playTime;
        public int totalCnt;
        public long downloadSize;
        public String localPath;

        public String titleUrl;
        public String encodeHash;
        public String requestFileName;
        public String userId;
        public long purchaseId;
        public String quality;

        public DownloadRecordBuilder setFileIdx(int fileIdx) {
            this.fileIdx = fileIdx;
            return this;
        }


        public DownloadRecordBuilder setDownloadSize(long downloadSize) {
            this.downloadSize = downloadSize;
            return this;
        }

        public DownloadRecordBuilder setRealName(String realName) {
            this.realName = realName;
            return this;
        }

        /**
         * Each call makes an independent record; later setter calls on the builder do not change
         * records already built.
         */
        public DownloadRecord build() {
            return new DownloadRecord(this);
        }

        public DownloadRecordBuilder setTitleUrl(String titleUrl) {
            this.titleUrl = titleUrl;
            return this;
        }

        public DownloadRecordBuilder setCategory(int category) {
            this.category = category;
            return this;
        }

        public DownloadRecordBuilder setSize(long size) {
            this.size = size;
            return this;
        }

        public DownloadRecordBuilder setEncodeHash(String encodeHash) {
            this.encodeHash = encodeHash;
            return this;
        }

        public DownloadRecordBuilder setBoardIdx(int boardIdx) {
            this.boardIdx = boardIdx;
            return this;
        }

        public DownloadRecordBuilder setOriginalSize(long originalSize) {
            this.originalSize = originalSize;
            return this;
        }

        public DownloadRecordBuilder setPlayTime(String playTime) {
            this.playTime = playTime;
            return this;
        }

        public DownloadRecordBuilder setDownSeq(int downSeq) {
            this.downSeq = downSeq;
            return this;
        }

        public DownloadRecordBuilder setPurchaseId(long purchaseId) {
            this.purchaseId = purchaseId;
            return this;
        }

        public DownloadRecordBuilder setSize2(String size2) {
            this.size2 = size2;
            return this;
        }

        public DownloadRecordBuilder setDownComplete(int downComplete) {
            this.downComplete = downComplete;
            return this;
        }

        public DownloadRecordBuilder setLocalPath(String localPath) {
            this.localPath = localPath;
            return this;
        }

        public DownloadRecordBuilder setTotalCnt(int totalCnt) {
            this.totalCnt = totalCnt;
            return this;
        }

        public DownloadRecordBuilder setRequestFileName(String requestFileName) {
            this.requestFileName = requestFileName;
            return this;
        }

        public DownloadRecordBuilder setUserId(String userId) {
            this.userId = userId;
            return this;
        }

        public DownloadRecordBuilder setQuality(String quality) {
            this.quality = quality;
            return this;
        }


    }

    /**
     * Private, so the builder is the only way to create a record; values are copied field by
     * field, so the record and the builder do not share fields afterwards.
     */
    private DownloadRecord(DownloadRecordBuilder builder) {
        this.fileIdx = builder.fileIdx;
        this.realName = builder.realName;
        this.size = builder.size;
        this.originalSize = builder.originalSize;
        this.size2 = builder.size2;
        this.category = builder.category;
        this.titleUrl = builder.titleUrl;
        this.encodeHash = builder.encodeHash;
        this.playTime = builder.playTime;
        this.boardIdx = builder.boardIdx;
        this.downComplete = builder.downComplete;
        this.localPath = builder.localPath;
        this.downSeq = builder.downSeq;
        this.downloadSize = builder.downloadSize;
        this.requestFileName = builder.requestFileName;
        this.tag = builder.tag;
        this.totalCnt = builder.totalCnt;
        this.userId = builder.userId;
        this.purchaseId = builder.purchaseId;
        this.quality = builder.quality;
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

    public String getEncodeHash() {
        return playTime;
    }

    public long getSize() {
        return size;
    }

    public boolean isDownloaded() {
        return downloaded;
    }

    /**
     * Holds whatever the builder was given; fetchUserContent fills it from total_cnt, and
     * insertContent writes it back to that column.
     */
    public int getTotalCnt() {
        return totalCnt;
    }

    /**
     * insertContent stores this as user_id and also uses it to pick the next queue number, and the
     * schema requires it to be non-null.
     */
    public String getUserId() {
        return userId;
    }
}
