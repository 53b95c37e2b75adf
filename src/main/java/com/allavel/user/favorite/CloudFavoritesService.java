/*
 * Fetches a user's music forms and their items from the server through POST requests made with
 * KSHttpClient, and caches them in three shared-preferences files. saveMusicForm2Share is the
 * entry point: it reads the form list, and for each form saveMusic2Form fetches the items.
 * getJSONArray4Service then stores each item, rebuilt by getJsonobj4Array, together with a
 * ';'-joined list for that form, and after that the form summary from getMFString4JSON is stored
 * under the form's name. Network and parse failures are swallowed and show up as null or empty
 * results. getOrderList sends a sort request and stores nothing.
 */
package com.allavel.user.favorite;

import android.content.Context;
import android.content.SharedPreferences;

import com.allavel.R;
import com.allavel.common.BaseInterfaceConstants;
import com.allavel.common.KSHttpClient;
import com.allavel.user.UserService;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CloudFavoritesService {

    /**
     * Returns the current user name URL-encoded in GBK, or "" when the name is null or blank or
     * the charset is unsupported; the request methods below send this value as the username
     * parameter.
     */
    public static String getUserName()
    {
        UserService userService = UserService.getInstance();
        String username = "";
        try {
            username = userService.getUsername();
            if (username == null || username.trim().length() == 0)
            	return "";


            username = URLEncoder.encode(username, "GBK");
        } catch (UnsupportedEncodingException e) {
            username = "";
        }
        return username;
    }

    /**
     * Posts action=select with the encoded user name to the form list URL; a failed call becomes
     * "", so, like a blank reply, it returns null.
     */
    public static String getMusicForm(Context context)
    {
    	
        String username = getUserName();
        String userJson = null;
        String searchMusicFormUrl =  BaseInterfaceConstants.ADD_MUSICFORM_URL;
        try {
            Map<String, Object> param = new HashMap<String, Object>();
            param.put("action","select");
            param.put("username", username);
            userJson = KSHttpClient.getStringFromPost(searchMusicFormUrl, param);
        } catch (Exception e) {
        	userJson = "";
        }
        if(userJson != null && userJson.trim().length() > 0)
        {
            return userJson;
        }
        return null;
    }
    
    /**
     * Asks for the items of form formid for the current user; the reply text is returned unparsed,
     * and any exception or blank reply gives null.
     */
    public static String getMusic4Form(Context context, long formid, String packagename)
    {
        String username = getUserName();
        try {
            String searchMusicUrl = BaseInterfaceConstants.ADD_MUSIC2FORM_URL;

            Map<String, Object> param = new HashMap<String, Object>();
            param.put("action","select");
            param.put("directoryid", formid);
            param.put("username", username);
            param.put("packagename", "com.allavel.shortvideo.mv");
            String userJson = KSHttpClient.getStringFromPost(searchMusicUrl, param);
            if(userJson != null && userJson.trim().length() > 0)
            {
                return userJson;
            }
        } catch (Exception e) {
        }
        return null;
    }
    
    /**
     * Same request, but the username is sent exactly as given, without the GBK URL encoding that
     * getUserName applies.
     */
    public static String getMusic4Form(Context context, long formid, String packagename, String username)
    {
        try {
            String searchMusicUrl = BaseInterfaceConstants.ADD_MUSIC2FORM_URL;
            Map<String, Object> param = new HashMap<String, Object>();
            param.put("action","select");
            param.put("directoryid", formid);
            param.put("username", username);
            param.put("packagename", "com.allavel.shortvideo.mv");
            String userJson = KSHttpClient.getStringFromPost(searchMusicUrl, param);
            if(userJson != null && userJson.trim().length() > 0)
            {
                return userJson;
            }
        } catch (Exception e) {
        }
        return null;
    }
    
    /**
     * 设置排序
     */
    public static String getOrderList(Context context, long formid, String packagename, long assetid, String actiontype)
    {
        // Sends action=dosort for asset assetid within form formid, passing actiontype and the
        // given packagename through; returns the raw reply, or null on a blank reply or any
        // exception.
        String username = getUserName();
        try {
            String searchMusicUrl = BaseInterfaceConstants.ADD_MUSIC2FORM_URL;
            Map<String, Object> param = new HashMap<String, Object>();
            param.put("action","dosort");
            param.put("directoryid", formid);
            param.put("username", username);
            param.put("packagename", packagename);
            param.put("assetid", assetid);
            param.put("actiontype", actiontype);
            String userJson = KSHttpClient.getStringFromPost(searchMusicUrl, param);
            if(userJson != null && userJson.trim().length() > 0)
            {
                return userJson;
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * 服务中获取并保存列表到本地
     */
    public static void saveMusicForm2Share(Context context, String packagename){
        // Fetch the form list first; isHasArray stays false on a null, blank, unparsable or empty
        // reply, and then nothing is written.
        String result = getMusicForm(context);
        boolean isHasArray = false;
        JSONArray userFormArray = null;
        if(result != null && result.trim().length()>0) {
            try {
                userFormArray= new JSONArray(result);
                if(userFormArray != null && userFormArray.length() > 0){
                    isHasArray = true;
                }
            } catch (JSONException e) {

            }
        }

        try {
            if(isHasArray){
                SharedPreferences prefs = null;
                SharedPreferences.Editor editor = null;
                // Each form triggers its own item request through saveMusic2Form before its
                // summary is saved; a JSONException or UnsupportedEncodingException stops the
                // remaining forms, while forms already handled stay stored.
                for(int i=0;i<userFormArray.length();i++){
                    JSONObject obj = (JSONObject)userFormArray.get(i);
                    String directoryname1 = obj.get("directoryname").toString();
                    String name = URLDecoder.decode(directoryname1, "GBK");
                    String id1 = obj.get("id").toString();
                    long id = Long.parseLong(id1);
                    String json = getMFString4JSON(obj);
                    saveMusic2Form(context, packagename, id);

                    // The file name comes from a string resource and is reopened for every form;
                    // each commit writes synchronously.
                    prefs = context.getSharedPreferences(context.getString(R.string.MUSICFORM_KEY), Context.MODE_PRIVATE);
                    editor = prefs.edit();
                    // The key is the decoded form name, so two forms with the same name leave only
                    // the later summary.
                    editor.putString(name, json);
                    editor.commit();
                }
            }
        } catch (JSONException e) {
        } catch (UnsupportedEncodingException e) {
        }
    }

    /**
     * Builds the form summary as a hand-made flat JSON object in which every value is quoted, for
     * example "id":"12"; the form's name and user code are escaped.
     */
    private static String getMFString4JSON(JSONObject obj){
        StringBuffer sbf = new StringBuffer("");
        try {
            String directoryname= obj.get("directoryname").toString();
            String directoryname1 = URLDecoder.decode(directoryname, "GBK");
            String id1 = obj.get("id").toString();
            long id = Long.parseLong(id1);
            String usercode = obj.get("usercode").toString();
            String usercode1 = URLDecoder.decode(usercode, "GBK");
            String createtime = obj.get("createtime").toString();
            SimpleDateFormat simpleDateFormat=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date dt = null;
            // createtime must be present, otherwise the whole result is "", but a value that does
            // not match yyyy-MM-dd HH:mm:ss is written as 0.
            long createtimeMillis = 0;
            try {
                dt = simpleDateFormat.parse(createtime);
                createtimeMillis = dt.getTime();
            } catch (ParseException e) {
            }
            String sharetime = null;
            int hotcount = 0;
            int isshare = 0;
            int count = 0;
            // These four reads share one try, so the first missing or non-numeric field leaves
            // itself and every later one at its default; for example, a missing hotcount also
            // leaves isshare and count at 0 even if they are present, and a missing sharetime is
            // written as the text null.
            try{
                sharetime = obj.get("sharetime").toString();
                hotcount =Integer.parseInt( obj.get("hotcount").toString());
                isshare = Integer.parseInt(obj.get("isshare").toString());
                count =Integer.parseInt(obj.get("count").toString());
            }catch(JSONException e){
            } catch (NumberFormatException e) {
            }

            // Appending starts only after every read has succeeded, so on any caught exception the
            // result is the empty string, not a partial object.
            sbf.append("{");
            sbf.append("\"").append("id").append("\":\"").append(id).append("\",");
            sbf.append("\"").append("createtime").append("\":\"").append(createtimeMillis).append("\",");
            sbf.append("\"").append("sharetime").append("\":\"").append(sharetime).append("\",");
            sbf.append("\"").append("hotcount").append("\":\"").append(hotcount).append("\",");
            sbf.append("\"").append("isshare").append("\":\"").append(isshare).append("\",");
            sbf.append("\"").append("count").append("\":\"").append(count).append("\",");
            sbf.append("\"").append("directoryname").append("\":").append(JSONObject.quote(directoryname1)).append(",");
            sbf.append("\"").append("usercode").append("\":").append(JSONObject.quote(usercode1));
            sbf.append("}");
        } catch (JSONException e) {
        } catch (UnsupportedEncodingException e) {
		}
        return sbf.toString();
    }

    /**
     * 保存歌单中的节目
     */
    public static JSONArray saveMusic2Form(Context context, String packagename, long directoryid){
        // Passes packagename along, then caches the reply; returns the parsed items, or null,
        // exactly as getJSONArray4Service does.
        String result = getMusic4Form(context, directoryid, packagename);
        return getJSONArray4Service(result, directoryid, context);
    }

    /**
     * Parses the item reply and caches it: each item goes under its assetid in MUSIC_KEY, and all
     * items joined by ';' go under directoryid in MUSIC4FORM_KEY. A null or blank reply, or one
     * that is not a JSON array, returns null; an empty array is returned as is and nothing is
     * written.
     */
    public static JSONArray getJSONArray4Service(String result, long directoryid, Context context){
        JSONArray jsona = null;
        if(result != null && result.trim().length() > 0){
            try {
                jsona= new JSONArray(result);
                JSONObject obj = null;
                long assetid;
                String jsons = null;
                SharedPreferences prefs = null;
                SharedPreferences.Editor editor = null;
                if(jsona != null && jsona.length() > 0){
                    StringBuffer svjson = new StringBuffer();
                    for(int i=0;i<jsona.length();i++){
                        obj = (JSONObject)jsona.get(i);
                        // getLong throws when assetid is missing; the catch below then skips the
                        // joined list but keeps the items already stored and still returns the
                        // array.
                        assetid = obj.getLong("assetid");
                        String itemJson = getJsonobj4Array(obj);

                        prefs = context.getSharedPreferences(context.getString(R.string.MUSIC_KEY), Context.MODE_PRIVATE);
                        editor = prefs.edit();
                        editor.putString(assetid + "", itemJson);
                        editor.commit();
                        // Every item is followed by ';', so for items A and B the buffer holds
                        // "A;B;" and the substring below drops the last separator, giving "A;B".
                        svjson.append(itemJson).append(";");
                    }

                    //单个歌单下节目的汇总
                    jsons = svjson.substring(0,svjson.toString().lastIndexOf(";"));
                    prefs = context.getSharedPreferences(context.getString(R.string.MUSIC4FORM_KEY), Context.MODE_PRIVATE);
                    editor = prefs.edit();
                    editor.putString(directoryid + "", jsons);
                    editor.commit();
                    return jsona;
                }
            } catch (JSONException e) {
            }
        }
        return jsona;
    }

    /**
     * Builds one item as a flat JSON object with every value quoted. The assetid is written as
     * "id" and assetcode is always empty. The name and singer are escaped, ';' too (as a unicode
     * escape), so the item stays JSON and holds no ';' of the joined MUSIC4FORM_KEY list.
     */
    public static String getJsonobj4Array(JSONObject obj){
        StringBuffer sbf = new StringBuffer("");
        try {
            // Every field read with getLong, getInt or getString is required: one that is missing
            // or cannot be read as that type throws JSONException, and the method returns "".
            long addtimestamp = obj.getLong("addtimestamp");
            int topsort = obj.getInt("topsort");
            String assetname = obj.getString("assetname");
            assetname = URLDecoder.decode(assetname, "GBK");
            int type = obj.getInt("assettype");
            long acount = obj.getLong("acount");
            Date dt = null;
            long createtimeMillis = 0;
            try{
                // A missing createtime throws JSONException past the inner catch, which handles
                // only ParseException, so it also yields ""; a badly formatted value is written as
                // 0.
                String createtime = obj.get("createtime").toString();
                SimpleDateFormat simpleDateFormat=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

                dt = simpleDateFormat.parse(createtime);
                createtimeMillis = dt.getTime();
            }catch (ParseException e){
            }
            long assetid = obj.getLong("assetid");
            int idx = obj.getInt("idx");
            int alanguage = obj.getInt("alanguage");
            long lastmodify = obj.getLong("lastmodify");
            String playurl = obj.getString("playurl");
            int reservedint1 = obj.getInt("reservedint1");
            String reservedstr1 = obj.getString("reservedstr1");
            reservedstr1 = URLDecoder.decode(reservedstr1, "GBK");
            String singer = obj.getString("singer");
            singer = URLDecoder.decode(singer, "GBK");
            String resourcescode = obj.getString("resourcescode");

            sbf.append("{");
            sbf.append("\"").append("id").append("\":\"").append(assetid).append("\",");
            // quote adds the surrounding quotes and escapes quotes and backslashes; the replace
            // then turns each ';' into its unicode escape.
            sbf.append("\"").append("assetname").append("\":").append(JSONObject.quote(assetname).replace(";", "\\u003b")).append(",");
            sbf.append("\"").append("resourcescode").append("\":\"").append(resourcescode).append("\",");
            sbf.append("\"").append("playurl").append("\":\"").append(playurl).append("\",");
            sbf.append("\"").append("lastmodify").append("\":\"").append(lastmodify).append("\",");
            sbf.append("\"").append("createtime").append("\":\"").append(createtimeMillis).append("\",");
            sbf.append("\"").append("assettype").append("\":\"").append(type).append("\",");
            sbf.append("\"").append("singer").append("\":").append(JSONObject.quote(singer).replace(";", "\\u003b")).append(",");
            sbf.append("\"").append("idx").append("\":\"").append(idx).append("\",");
            sbf.append("\"").append("topsort").append("\":\"").append(topsort).append("\",");
            sbf.append("\"").append("acount").append("\":\"").append(acount).append("\",");
            sbf.append("\"").append("assetcode").append("\":\"").append("").append("\",");
            sbf.append("\"").append("addtimestamp").append("\":\"").append(addtimestamp).append("\",");
            sbf.append("\"").append("reservedint1").append("\":\"").append(reservedint1).append("\",");
            sbf.append("\"").append("alanguage").append("\":\"").append(alanguage).append("\"");
            sbf.append("}");
        } catch (JSONException e) {
        } catch (UnsupportedEncodingException e) {
		}
        return sbf.toString();
    }
}
