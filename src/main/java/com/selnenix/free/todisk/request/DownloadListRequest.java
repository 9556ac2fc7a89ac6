/*
 * Requests the file list of one board entry and turns each element of the reply's list array into
 * a DownloadRecord. buildParams sends the board index, user id, quality and a fixed category flag.
 * parseJson reads result_code and total, then builds one record per list element and appends it to
 * fileList, which getItems returns. Each record takes boardIdx from this request, the total from
 * the reply and the user id from Preferences rather than from the userId field.
 */
package com.selnenix.free.todisk.request;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.selnenix.free.todisk.network.BaseRequest;
import com.selnenix.free.todisk.model.DownloadRecord;
import com.selnenix.free.todisk.util.Logger;
import com.selnenix.free.todisk.util.Preferences;

/**
 * 파일 리스트 요청.
 */
public class DownloadListRequest extends BaseRequest {

    public String userId;
    public int boardIdx;
    /**
     * Created empty by the constructor and only appended to by parseJson, so a second parse on the
     * same instance adds its records after the first set.
     */
    public ArrayList<DownloadRecord> fileList;
    public String resultCode;
    public int total;
    public String quality;

    public DownloadListRequest(int boardIdx, String userId, String quality) {
        this.boardIdx = boardIdx;
        this.userId = userId;
        this.quality = quality;
        this.fileList = new ArrayList<>();
    }

    @Override
    public List getItems() {
        return fileList;
    }

    @Override
    public Map buildParams(Map<String, String> params) {
        params.put("board_idx", String.valueOf(boardIdx));
        params.put("userid", userId);
        params.put("quality", quality);
        // category_new is always sent as the literal "new".
        params.put("category_new", "new");
        Logger.logTagged("DEBUG00", "[DownLoadListRequest] 요청 파람 :  " + params.toString());
        return params;
    }

    @Override
    protected void parseJson(JSONObject response) throws JSONException {
        Logger.logTagged("DEBUG00", "[DownLoadListRequest] 리턴 파람 : " + response.toString());
        // Parsing starts only when result_code is present and non-null; total and list are then
        // required, and a missing one makes getInt or getJSONArray throw JSONException.
        if (!response.isNull("result_code")) {
            resultCode = response.getString("result_code");
            total = response.getInt("total");

            JSONArray array = response.getJSONArray("list");
            int length = array.length();
            if (array != null && length > 0) {
                // Each element must carry every key read below; a missing key throws JSONException
                // and ends the loop, leaving the records added so far in fileList.
                for (int a = 0; a < length; a++) {
                    JSONObject object = array.getJSONObject(a);
                    DownloadRecord record = null;
                    try {
                        String encodeHash = object.getString("encode_hash");
                        long size = object.getLong("size");
                        long originalSize = object.getLong("size_original");
                        long purchaseIdx = object.getLong("pidx");
                        // Text fields arrive URL-encoded in EUC-KR and are decoded here.
                        // requestFileName joins the raw encode_hash and size with an underscore,
                        // so hash "ab12" and size 2048 give "ab12_2048".
                        record = new DownloadRecord.DownloadRecordBuilder()
                                .setBoardIdx(boardIdx)
                                .setFileIdx(object.getInt("file_idx"))
                                .setRealName(URLDecoder.decode(object.getString("realname"), "euc-kr"))
                                .setSize(size)
                                .setOriginalSize(originalSize)
                                .setSize2(URLDecoder.decode(object.getString("size2"), "euc-kr"))
                                .setCategory(object.getInt("category"))
                                .setTitleUrl(URLDecoder.decode(object.getString("title_img"), "euc-kr"))
                                .setEncodeHash(URLDecoder.decode(object.getString("play_time"), "euc-kr"))
                                .setPlayTime(encodeHash)
                                .setRequestFileName(encodeHash + "_" + size)
                                .setTotalCnt(total)
                                .setUserId(Preferences.getString("id"))
                                .setPurchaseId(purchaseIdx)
                                .setQuality(URLDecoder.decode(object.getString("quality"), "euc-kr"))
                                .build();
                    } catch (UnsupportedEncodingException e) {
                        // If the EUC-KR charset is unsupported, the trace is printed and record
                        // stays null, and that null is still added to fileList on the next line.
                        e.printStackTrace();
                    }
                    fileList.add(record);
                }
            }
        }
    }

    @Override
    public String getUrl() {
        // Logs the same endpoint string that the next line returns.
        Logger.logTagged("DEBUG00", "[DownLoadListRequest] 요청 URL :  http://m.filestore.example/mobile/asp_app/android/file_list_original_test.php");
        return "http://m.filestore.example/mobile/asp_app/android/file_list_original_test.php";
    }
}
