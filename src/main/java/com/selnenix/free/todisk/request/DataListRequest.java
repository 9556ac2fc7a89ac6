/*
 * Fetches one page of list entries for a user and picks between two server lists by listType: type
 * 2 uses the purchase list URL and its own item fields, and any other type uses the other list.
 * The constructor captures the password and control flag from Preferences, and buildParams sends
 * them with the paging values. parseJson turns each JSON entry into a DownloadItem, decoding text
 * fields as euc-kr. Callers read the results through totalCount and getItems once the response
 * arrives.
 */
package com.selnenix.free.todisk.request;

import com.selnenix.free.todisk.model.DownloadItem;
import com.selnenix.free.todisk.network.BaseRequest;
import com.selnenix.free.todisk.util.Logger;
import com.selnenix.free.todisk.util.Preferences;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataListRequest extends BaseRequest {

    /**
     * Parsed from all_total on every response, even when no result_code is present.
     */
    public int totalCount;
    private String userId;
    private int listCount;
    private int category;
    private int listType;
    private int page;
    private String password;
    /**
     * Created once and never cleared, so parsing a second response appends to the same list.
     */
    private ArrayList<DownloadItem> items;
    private String ctrlFlag;


    public DataListRequest(String userId, int listCount, int category, int listType, int page) {
        this.userId = userId;
        this.listCount = listCount;
        this.category = category;
        this.listType = listType;
        this.page = page;

        // Types 2 and 3 read the stored password now, at construction, so later preference changes
        // do not affect this request. For other types the password stays null and is not sent.
        if (listType == 3 || listType == 2) {
            this.password = Preferences.getString("pw");
        }

        // Defaults to "Y" when nothing is stored.
        ctrlFlag = Preferences.getStringOr("IS_CTRL", "Y");

        items = new ArrayList<>();
    }

    @Override
    public List getItems() {
        return items;
    }

    @Override
    public Map buildParams(Map<String, String> params) {
        // listType itself is not sent; it only selects the URL, the password and the item layout.
        params.put("id", userId);
        params.put("list_cnt", String.valueOf(listCount));
        params.put("category", String.valueOf(category));
        params.put("page", String.valueOf(page));

        if (listType == 3 || listType == 2) {
            params.put("pw", password);
        }

        params.put("is_ctrl", ctrlFlag);
        params.put("category_new","new");

        // Keep the password out of the log
        Map<String, String> loggedParams = new HashMap<>(params);
        loggedParams.remove("pw");
        Logger.logTagged("DEBUG00", "[DataListRequest]  요청 파람 :  "+ loggedParams.toString());
        // The caller's map has already been filled in place; RequestSender sends that map and does
        // not use this return value.
        return null;
    }

    @Override
    protected void parseJson(JSONObject json) throws JSONException {
        Logger.logTagged("DEBUG00", "[DataListRequest]  리턴 파람 :  "+ json.toString());
        // all_total arrives as a string. A non-numeric value throws NumberFormatException, which
        // parseResponse does not catch because it only catches JSONException.
        totalCount = Integer.valueOf(json.getString("all_total"));

        // isNull is also true when the key is missing, so a response without result_code yields
        // only totalCount and no items.
        if (json.isNull("result_code")) {
            return ;
        }

        // When result_code is present, a missing list throws JSONException and parseResponse marks
        // the request failed.
        JSONArray list = json.getJSONArray("list");
        int size = list.length();
        if (list != null && size > 0) {

            for (int i = 0; i < size; i++) {
                JSONObject obj = list.getJSONObject(i);
                DownloadItem item = null;

                try {
                    // Purchase entries carry expire_date but no point or comment fields, while the
                    // other list carries point, comment_count and comment_score instead. Only text
                    // fields are URL-decoded as euc-kr; total_size and point are taken raw.
                    if (listType == 2) {
                        item = new DownloadItem(
                                obj.getInt("board_idx"),
                                URLDecoder.decode(obj.getString("title"), "euc-kr"),
                                obj.getString("total_size"),
                                URLDecoder.decode(obj.getString("title_img"), "euc-kr"),
                                URLDecoder.decode(obj.getString("nickname"), "euc-kr"),
                                URLDecoder.decode(obj.getString("category"), "euc-kr"),
                                obj.getInt("file_cnt"),
                                URLDecoder.decode(obj.getString("expire_date"), "euc-kr"),
                                URLDecoder.decode(obj.getString("quality"), "euc-kr")
                        );
                    } else {
                        item = new DownloadItem(
                                obj.getInt("board_idx"),
                                URLDecoder.decode(obj.getString("title"), "euc-kr"),
                                obj.getString("total_size"),
                                obj.getString("point"),
                                URLDecoder.decode(obj.getString("title_img"), "euc-kr"),
                                obj.getInt("file_cnt"),
                                obj.getInt("comment_count"),
                                obj.getInt("comment_score"),
                                URLDecoder.decode(obj.getString("nickname"), "euc-kr"),
                                URLDecoder.decode(obj.getString("category"), "euc-kr"),
                                URLDecoder.decode(obj.getString("quality"), "euc-kr"));
                    }

                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                items.add(item);
            }
        }
    }

    @Override
    public String getUrl() {
        // This is the same choice as the item layout: type 2 is the purchase list and any other
        // type is the other list.
        if (listType == 2) {

            Logger.logTagged("DEBUG00", "[DataListRequest] 요청 URL :  " + "http://m.storage.example/mobile/asp_app/android/purchase_list_new.php");
            return "http://m.storage.example/mobile/asp_app/android/purchase_list_new.php";

        } else {
            Logger.logTagged("DEBUG00", "[DataListRequest] 요청 URL :  " + "http://m.storage.example/mobile/asp_app/android/zzim_list_new.php");
            return "http://m.storage.example/mobile/asp_app/android/zzim_list_new.php";
        }
    }
}
