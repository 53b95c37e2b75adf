/*
 * Calls the HTTP API directly through HttpClient, building the OAuth parameters by hand from an
 * Oauth entity on each request. Each method picks the .xml endpoint when fmat equals "xml"
 * ignoring case, and the .json endpoint for anything else. It then sends the token, version,
 * signature method and consumer key, a timestamp in seconds and a fresh random nonce. Success is
 * judged by substring matching on the raw response text, which is also printed. One HttpClient
 * instance field serves every call on a service object.
 */
package com.lanterel.Service;

import java.security.SecureRandom;

import com.lanterel.entity.Oauth;
import com.lanterel.utils.StringUtils;

import kx2_4j.KxException;
import kx2_4j.http.HttpClient;
import kx2_4j.http.PostParameter;
import kx2_4j.http.Response;

public class KaixinService {
	private static String UserUrl = "http://api.kaixin001.com/users/";
	private static String FriendUrl = "http://api.kaixin001.com/friends/";
	private static String diaryUrl="http://api.kaixin001.com/diary/";
	private static String format = "json";
	
	protected HttpClient http = new HttpClient();
	
	private static final SecureRandom nonceRandom = new SecureRandom();
	
	/**
	 * Turns 16 random bytes into 32 lowercase hex characters; b & 0xff widens each byte to 0–255,
	 * so byte -1 becomes 255 and prints as "ff", always two digits per byte.
	 */
	private static String newNonce()
	{
		byte[] bytes = new byte[16];
		nonceRandom.nextBytes(bytes);
		StringBuilder sb = new StringBuilder(32);
		for (byte b : bytes)
			sb.append(String.format("%02x", b & 0xff));
		return sb.toString();
	}
	
	public boolean getUserInfo(String fmat,Oauth oauth) throws Exception
	{
		String url = UserUrl;
		
		// A null fmat throws NullPointerException; "XML" gives me.xml, while "json", "JSON" or ""
		// give me.json.
		if(fmat.equalsIgnoreCase("xml"))
			url+="me.xml";
		else 
			url+="me.json";
		
		if(oauth != null)
		{
			String oauth_nonce = newNonce();
			
			// Sent with a GET; a null oauth skips the request and returns false.
			PostParameter[] PostS = new PostParameter[]
			{
					new PostParameter("oauth_token",oauth.getOauth_token()),
					new PostParameter("oauth_version",oauth.getOauth_version()),
					new PostParameter("oauth_signature_method",oauth.getOauth_signature_method()),
					new PostParameter("oauth_consumer_key",oauth.getOauth_consumer_key()),
					new PostParameter("oauth_timestamp", ""+System.currentTimeMillis()/1000),
					new PostParameter("oauth_nonce", oauth_nonce),
					new PostParameter("oauth_signature","XWpzHk7g0VhS3r6A193GxJaaDUA%3D")
			};
			
			Response res=http.get(url,PostS);
			
			String result = res.asString();
			
			System.out.println("result = "+result);
			
			// Any response containing the text uid anywhere counts as success.
			return result.contains("uid");
		}
		else return false;
	}

	public boolean addFriend(String addFriendId,String fmat,Oauth oauth) throws Exception
	{
		String url = FriendUrl;
		if(fmat.equalsIgnoreCase("xml"))
		{
			url+="add.xml";
		}
		else
		{
			url+="add.json";
		}
		// oauth is used without a null check, so a null value throws before any request; fuid
		// carries the friend's id.
		Response res=http.post(url,new PostParameter[]{new PostParameter("oauth_token",oauth.getOauth_token()),
				new PostParameter("oauth_version",oauth.getOauth_version()),new PostParameter("oauth_signature_method",oauth.getOauth_signature_method()),
				new PostParameter("oauth_consumer_key",oauth.getOauth_consumer_key()),new PostParameter("oauth_timestamp",""+System.currentTimeMillis()/1000),
				new PostParameter("oauth_nonce",newNonce()),new PostParameter("fuid",addFriendId)});
		String result = res.asString();
		System.out.println("result = "+result);
		// Requires the literal JSON text "result":1 with no spaces around the colon.
		return result.contains("\"result\":1");
	}
	/**
	 * Creates a diary entry.
	 * @param title diary title
	 * @param content diary content
	 * @param fmat response format
	 * @param oauth accessToken
	 */
	public void CreateDiary(String title,String content,String fmat,Oauth oauth)
	{
		String url = diaryUrl;
		if(fmat.equalsIgnoreCase("xml"))
		{
			url+="create.xml";
		}
		else
			url+="create.json";
		String oauth_nonce = newNonce();
		// Eight slots, filled in order: six OAuth fields, then title and content.
		PostParameter[] PostS = new PostParameter[8];
		try{
		PostS[0]=new PostParameter("oauth_token",oauth.getOauth_token());
		PostS[1]=new PostParameter("oauth_version",oauth.getOauth_version());
		PostS[2]=new PostParameter("oauth_signature_method",oauth.getOauth_signature_method());
		PostS[3]=new PostParameter("oauth_consumer_key",oauth.getOauth_consumer_key());
		PostS[4]=new PostParameter("oauth_timestamp",""+System.currentTimeMillis()/1000);
		PostS[5]=new PostParameter("oauth_nonce", oauth_nonce);
		PostS[6]=new PostParameter("title", title);
		PostS[7]=new PostParameter("content", content);
		
		}catch(Exception e){}
		try {
			// The response is only printed; the method returns nothing, so callers cannot learn
			// whether the diary was created.
			Response res=http.post(url,PostS);
			String result = res.asString();
			System.out.println("result = "+result);
		} catch (KxException e) {
			e.printStackTrace();
		}
	}
	
	
	
	
	
	
}
