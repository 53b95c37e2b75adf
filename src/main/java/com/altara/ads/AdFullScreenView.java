/*
 * Fetches a full-screen ad page over HTTP on a background thread and, when one is returned, opens
 * AdFullScreenActivity with the page HTML, request URL, screen size and ids as Intent extras.
 * ShowAd records the activity, listener and request, sizes the ad to the screen, then runs
 * IsNetOk, whose side effects on httpUrl, adFullScreenContentHtml and adRefreshTime must land
 * before startActivity reads them. Cookies are copied from the WebView cookie manager into the
 * Apache HTTP client before the request and written back after a 200 response, so both share one
 * session. A response interceptor inflates gzip bodies. When no ad is fetched, or adRefreshTime is
 * not positive, the listener's onFullScreenAdFinished is posted to the handler instead.
 */
package com.altara.ads;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Handler;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.altara.ads.internal.AdContext;
import com.altara.ads.internal.AdUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.HttpEntityWrapper;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

public class AdFullScreenView implements WebViewLoadListener {

    /**
     * Static, so every instance shares it; a later ShowAd replaces the listener that the ad screen
     * of an earlier fetch still in flight will call.
     */
    public static AdListener  adListener;   
    /**
     * Bound to the Looper of the thread that constructs this object, so that thread needs a
     * Looper; onFullScreenAdFinished is posted to run there.
     */
    Handler                   handler = new Handler();  
    Activity                  activity;
    String                    adFullScreenContentHtml;  
    String                    httpUrl;  
    AdSize                    adSize;
    /**
     * Default used until an "adrefresh" header replaces it; ShowAd opens the ad screen only while
     * it is above zero, so a header value of "0" suppresses display even when a page was fetched.
     */
    int                       adRefreshTime=10; 
    
    /**
     * Holds AD_ID and PUBLISH_ID; both are read back with toString, so the constructor arguments
     * must be non-null.
     */
    HashMap<String, String>   baseUrlInfos = new HashMap<String, String>(); 
    
    public AdFullScreenView(String publishId, String adId) {
        baseUrlInfos.put("AD_ID", adId);
        baseUrlInfos.put("PUBLISH_ID", publishId);
    }
    
    /**
     * Static like adListener, so the request of the latest ShowAd is the one the worker thread
     * reads in IsNetOk.
     */
    public static  AdRequest  adRequest;
    /**
     * 显示全屏广告,开始广告的网络可用性测试
     * 
     * @param paramActivity     调用这个类的Activity
     * @param listener          广告监听器
     */
    public void ShowAd(Activity paramActivity, final AdListener listener,AdRequest request) {
        adListener=listener;
        activity = paramActivity;
        adRequest=request;
        
        // The whole screen rectangle becomes the ad size, used both in the request context and in
        // the w and h extras.
        Rect r=AdUtil.GetScreenRect(activity);
        int w=r.width();
        int h=r.height();
        adSize=new AdSize(w, h);
        
        // Network work runs off the calling thread; only the failure callback is posted back
        // through handler.
        new Thread() {
            public void run() {
                boolean isNetOk = IsNetOk(activity);
                // adRefreshTime is read after IsNetOk, so it reflects any value the response
                // header just set.
                if (isNetOk&&adRefreshTime>0)
                    startActivity(activity, adListener);
                else {        
                        // Uses the listener passed to this call rather than the static field, so a
                        // later ShowAd does not redirect this failure callback.
                        if(listener!=null)
                            handler.post(new Runnable(){
                                public void run (){
                                    listener.onFullScreenAdFinished();  
                                }
                            });   
                   }                     
            }
        }.start();
    }

    private void startActivity(Activity activity,
            AdListener listener) {
        // Reads httpUrl, adFullScreenContentHtml and adRefreshTime as IsNetOk left them, so it
        // must run after that call succeeds.
        Intent intent = new Intent(activity,
                AdFullScreenActivity.class);
        intent.putExtra("httpUrl", this.httpUrl);
        intent.putExtra("htmlContnet", this.adFullScreenContentHtml);
        
        intent.putExtra("w", adSize.getWidth());
        intent.putExtra("h", adSize.getHeight());
        
        intent.putExtra("adId", baseUrlInfos.get("AD_ID").toString());
        intent.putExtra("unitId", baseUrlInfos.get("PUBLISH_ID").toString());
        intent.putExtra("adRefreshTime",this.adRefreshTime);
        activity.startActivity(intent);
    }
    
    /**
     * Returns true only for a 200 response with a non-empty body and no "banner: false" header. As
     * side effects it sets httpUrl, adFullScreenContentHtml and possibly adRefreshTime.
     */
    private boolean IsNetOk(Activity paramActivity){       
        // Stays empty when no request was given, so no extra parameters are appended.
        String adReqParas = "";
        
        if (adRequest != null) {
            adReqParas = adRequest.getAdReqParaString();
        }
               
        AdContext ctx = new AdContext(paramActivity);
        ctx.setAdSize(adSize);
        ctx.setPublishId(baseUrlInfos.get("PUBLISH_ID").toString());
        ctx.setAdId(baseUrlInfos.get("AD_ID").toString());        
        httpUrl=ctx.getFullScreenAdReqBaseUrl();   
        
        // Example: parameters "keywords=car" in portrait give the base URL followed by
        // "&keywords=car&ad_orientation=0".
        if (adReqParas != null && adReqParas.length() > 0) {
            httpUrl += "&" + adReqParas;
        }
        
        Configuration con =paramActivity.getResources().getConfiguration();
        int orientation = con.orientation;
        // Only portrait maps to "0"; landscape and any other orientation value map to "1".
        String adOrientation=(orientation == Configuration.ORIENTATION_PORTRAIT?"0":"1");
        
        httpUrl+="&ad_orientation="+adOrientation;
        
        int res_code=0;        
        HttpClient httpclient=null;
        
        try {    
           // A malformed URL throws here and is caught below, giving false; the host becomes the
           // domain of every cookie handled here.
           URL url=new URL(httpUrl);
           String myDomain=url.getHost();   
           
           // A fresh store per call, attached through the context so this request both sends and
           // collects cookies in it.
           CookieStore cookieStore  = new BasicCookieStore();
           HttpContext localContext = new BasicHttpContext();
           localContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);
           
           // createInstance must precede the CookieSyncManager.getInstance call used for sync
           // after a 200 response.
           CookieSyncManager.createInstance(activity);           
           CookieManager cookieManager = CookieManager.getInstance();         
           String  cookie_old=        cookieManager.getCookie(httpUrl);
           
           AdUtil.log("httpUrl:"+httpUrl);
           AdUtil.log("-->cookie_old:" + cookie_old);

           if (cookie_old != null && cookie_old.length() > 0) {
                // Copies WebView cookies for this URL into the HTTP client. A value may itself hold
                // "="; a piece without "=" is a cookie with an empty value.
                String[] cookies = cookie_old.split(";");
                for (int i = 0; i < cookies.length; i++) {
                    String cookieString = cookies[i];
                    String[] pair = cookieString.split("=", 2);
                    BasicClientCookie one = new BasicClientCookie(pair[0],
                            pair.length > 1 ? pair[1] : "");
                    // Setting the request host as domain lets the store match these cookies to
                    // this request.
                    one.setDomain(myDomain);
                    cookieStore.addCookie(one);
                }
            }                 
           
            HttpGet request = new HttpGet(httpUrl);  
                                 
            httpclient = new DefaultHttpClient();    
           
            ((AbstractHttpClient) httpclient).addResponseInterceptor(
                    new HttpResponseInterceptor() {
                    @Override
                    public void process(HttpResponse response,
                            HttpContext context) {
                        final HttpEntity entity = response.getEntity();
                        final Header encoding = entity.getContentEncoding();
                        if (encoding != null) {
                            for (HeaderElement element : encoding.getElements()) {
                                if (element.getName().equalsIgnoreCase("gzip")) {
                                    response.setEntity(new InflatingEntity(
                                            response.getEntity()));
                                    break;
                                }
                            }
                        }
                    }

                });         
            
           // Passing localContext makes the client send the copied cookies and store any
           // Set-Cookie results in cookieStore.
           HttpResponse response =httpclient.execute(request,  localContext);        
            
            res_code = response.getStatusLine().getStatusCode();
            
            AdUtil.log("-->res_code:"+res_code);
                        
            if (res_code == 200) { 
                Header bannerHeader = response.getFirstHeader("banner");
                Header adrefreshHeader=response.getFirstHeader("adrefresh");
                
                // Example: "adrefresh: 30" sets 30; a non-numeric value is logged and the previous
                // value (10 by default) is kept.
                if (adrefreshHeader != null) {
                    try {
                        adRefreshTime = Integer.parseInt(adrefreshHeader.getValue());
                    } catch (Exception e) {
                        AdUtil.log("-->adRefreshTime is Invalid.");                       
                    }
                 }
               
                //写cookie
                List<Cookie> cookies = cookieStore.getCookies();
                // Writes back every cookie in the store, including those copied in, as strings
                // like "sid=abc; domain=" plus the host, keyed by the host.
                for (int i = 0; i < cookies.size(); i++) {
                    String ck=cookies.get(i).getName() + "=" + cookies.get(i).getValue()
                            + "; domain="+  cookies.get(i).getDomain();
                    cookieManager.setCookie(myDomain, ck);                    
                }
                 // Flushes the written cookies so the WebView of the ad screen sees them.
                 CookieSyncManager.getInstance().sync();
                
                // Refresh time and cookies are stored before this check, so they take effect even
                // when no ad is returned.
                if (bannerHeader != null && bannerHeader.getValue().equalsIgnoreCase("false")) {
                    AdUtil.log("-->no fill");
                    return false;
                }

                // Reading the body triggers gzip inflation when wrapped; a charset declared by the
                // response wins over the UTF-8 default.
                String html = EntityUtils.toString(response.getEntity(),
                        "utf-8");

                AdUtil.log("html" + html);
                adFullScreenContentHtml = html;
                if (adFullScreenContentHtml != null
                        && adFullScreenContentHtml.length() > 0)
                    return true;
                else
                    return false;
            } else
                return false;
    
        } catch (Exception e) {
            // Any failure (bad URL, I/O) yields false, which makes ShowAd report
            // onFullScreenAdFinished.
            e.printStackTrace();
            
            AdUtil.log("-->NetWorkTest error:"+e.toString());
            return false;
        }finally{
            // Runs on every path, including the returns inside try, releasing the client's
            // connections.
            if(httpclient!=null)
            {
                httpclient.getConnectionManager().shutdown();
            }
        }  
    }

    @Override
    public void onViewLoadFinished() {
        
    }
    
    /**
     * Wraps a gzip-encoded entity so that every read of its body goes through decompression.
     */
    private static class InflatingEntity  extends HttpEntityWrapper {
        public InflatingEntity(HttpEntity wrapped) {
            super(wrapped);
        }

        @Override
        public InputStream getContent() throws IOException {
            // Each call wraps a new stream taken from the wrapped entity.
            return new GZIPInputStream(wrappedEntity.getContent());
        }

        @Override
        public long getContentLength() {
            // The decompressed size is unknown, and the compressed Content-Length no longer
            // applies, so -1 reports an unknown length.
            return -1;
        }
    }
}
