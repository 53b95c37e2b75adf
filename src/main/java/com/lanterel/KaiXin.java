/*
 * Wraps the KxSDK client so callers can log in once with a user name and password, then post
 * diaries, records and albums, look up users and app statuses, and add fans. requestAccessToken,
 * or isAccessToken, fetches an OAuth access token and caches it in a static field shared by every
 * instance. Most other methods build a fresh KxSDK on each call and authorize it with that cached
 * token, so they must run after a token has been obtained. The consumer key and secret are also
 * static and are copied into KxSDK's static fields just before the token request. Failures are
 * caught, logged to stdout and returned as false or null.
 */
package com.lanterel;

import java.util.List;

import kx2_4j.AppStatus;
import kx2_4j.KxException;
import kx2_4j.KxSDK;
import kx2_4j.User;
import kx2_4j.http.AccessToken;

public class KaiXin {
private	static String CONSUMER_SECRET="";
private	static String CONSUMER_KEY="";
	// permissions requested when obtaining the access token
	public static String SCOPES = "create_diary "
		+ 	"send_message "
		+	"create_records "
		+	"basic " 
		+	"friends_blood "
		+	"friends_education "
		+	"friends_records "
		+	"friends_online "
		+	"create_album "
		+	"create_rgroup "
		+	"create_repaste "
		+	"upload_photo "
		+	"create_talk "
		+	"friends_marriage "
		+	"friends_career "
		+	"friends_photo "
		+	"friends_places "
		+	"friends_bodyform "
		+	"friends_intro "
		+	"friends_repaste "
		+	"friends_diary "
		+	"user_diary "
		+	"user_online "
		+	"user_places "
		+	"user_blood "
		+	"user_education "
		+	"user_records "
		+	"user_messagebox "
		+	"user_comment "
		+	"friends_birthday " 
		+	"user_birthday "
		+	"user_marriage "
		+	"user_career "
		+	"user_photo "
		+	"user_rgroup " 
		+	"user_forward "
		+	"user_bodyform "
		+	"user_intro "
		+	"user_repaste";
	
	// user fields requested when looking up users
	public static String fields = "uid," 
		+	"name,"
		+	"gender,"
		+	"hometown,"
		+	"city,"
		+	"status,"
		+	"logo120,"
		+	"logo50,"
		+	"birthday,"
		+	"bodyform,"
		+	"blood,"
		+	"marriage,"
		+	"trainwith,"
		+	"interest,"
		+	"favbook,"
		+	"favmovie,"
		+	"favtv,"
		+	"idol,"
		+	"motto,"
		+	"wishlist,"
		+	"intro,"
		+	"education,"
		+	"schooltype,"
		+	"school,"
		+	"class,"
		+	"year,"
		+	"career,"
		+	"company,"
		+	"dept,"
		+	"beginyear,"
		+	"beginmonth,"
		+	"endyear,"
		+	"endmonth,"
		+	"isStar,"
		+	"online";
	
	/**
	 * Shared by all instances. Once set, nothing shown resets it, so later logins with other
	 * credentials still get this first token.
	 */
	private static AccessToken access=null;
	/**
	 * Replaced by a new KxSDK in almost every method, so it only holds the client used by the most
	 * recent call.
	 */
	KxSDK kx=null;
	
	public KaiXin(){}
	/**
	 * Writes the static credentials, so it changes them for every instance, not just this one.
	 */
	public KaiXin(String consumer_key ,String consumer_secret)
	{
		KaiXin.CONSUMER_KEY = consumer_key;
		KaiXin.CONSUMER_SECRET=consumer_secret;
	}
	

	/**
	 * Same as the two-argument constructor, and also creates a client; API methods replace that
	 * client with their own.
	 */
	public void init(String consumer_key ,String consumer_secret)
	{
		KaiXin.CONSUMER_KEY = consumer_key;
		KaiXin.CONSUMER_SECRET=consumer_secret;
		kx=new KxSDK();
	}
	/**
	 * Obtains an access token with the user's password, using CONSUMER_KEY and CONSUMER_SECRET.
	 * The token is cached once obtained.
	 * @param userName
	 * @param password
	 * @return the access token, or null if it could not be obtained
	 */
	public AccessToken requestAccessToken(String userName, String password) {
System.out.println(  "-- >> requestAccessToken method");
	// Any cached token is returned whatever userName and password are passed.
	if(KaiXin.access!=null){
		return KaiXin.access;
	}
		try {
System.out.println(  "-->> CONSUMER_KEY:"+CONSUMER_KEY);
			kx= new KxSDK();
	        // The credentials are pushed into the SDK's static fields before the password exchange
	        // so the request is made with the current key and secret.
	        KxSDK.CONSUMER_KEY=CONSUMER_KEY;
	        KxSDK.CONSUMER_SECRET=CONSUMER_SECRET;
	        access = kx.getOAuthAccessTokenFromPassword(
	        		userName, password, SCOPES);
		} catch (KxException e) {
// access was null on entry and stays null on failure, so the next call tries again.
System.out.println(  " -- >> (kaixin) requestAccessToken method is Exception ");
		}
		return access;
		
	}
	
	
	
	/**
	 * Creates a diary entry.
	 * @param title
	 * @param content
	 * @param accesstoken
	 * @return
	 */
	public boolean CreateDiary(String title,String content,AccessToken accesstoken)
	{
		System.out.println(  " -- >> CreateDiary method");
		boolean isSuccess=false;
		// With a null token it only logs and returns false; no request is made.
		if(accesstoken==null){
System.out.println(  "-- >> accesstoken is null ");
		}
		else{
			try{
				kx=new KxSDK();
				// scope needed to create a diary
				accesstoken.setScope("basic "+"create_diary");
				kx.setOAuthAccessToken(accesstoken);
				// Success means the SDK returned a positive id; zero or a negative value counts as
				// failure.
				isSuccess = kx.CreateDiary(title, content) > 0;
			}
			catch(Exception e){
				isSuccess=false;
System.out.println(  " -- >> (kaixin) CreateDiary method is Exception ");
			}	
			
		}
		return isSuccess;
	}
	/**
	 * Returns the current user's info, using the cached access token.
	 * @param accessToken
	 * @return
	 */
	public User showUser(AccessToken accessToken)
	{
		System.out.println(  " -- >> showUser method1");
		User user=null;
		try{
			kx = new KxSDK();
			// Authorizes with the static token cached by requestAccessToken; the method parameter
			// plays no part here.
			kx.setOAuthAccessToken(access);
			user = kx.getMyInfo("");
		}
		catch(KxException e)
		{
System.out.println(  " -- >> (kaixin) showUser method is Exception ");
		}
		return user;
	}
	
	public boolean sendRecord(String content,String picurl)
	{
		System.out.println(  " -- >> sendRecord method");
		boolean isSuccess=false;
		// A null picture URL is sent as an empty string.
		String pic=picurl==null?"":picurl;
		try {
			kx = new KxSDK();
			kx.setOAuthAccessToken(access);
			// Only content and pic vary between calls; every other positional argument is fixed.
			long recordId = kx.postRecord(
					content, 
					0, 
					"",


					"", 
					"", 
					1, 
					0, 
					"", pic);
			if(recordId>0){ isSuccess=true;}
		} catch (KxException e) {
			isSuccess=false;
System.out.println(  " -- >> (kaixin) sendRecord method is Exception ");
		}
		return isSuccess;
	}
	
	
	// obtains the access token if there is none yet
	public void isAccessToken(String userName,String pwd)
	{
		// Does nothing when a token is already cached; the token is not returned, so later calls
		// rely on the static field.
		if(access==null){
			requestAccessToken(userName,pwd);
		}
	}
	
	public List<User> FindIdUser(String UserId)
	{
		System.out.println(  " -- >> FindIdUser method");
		List<User> users=null;
		// A null or blank id returns null without a request, the same result as a failed request,
		// so callers cannot tell the two apart.
		if(UserId==null||UserId.trim().length()==0) return users;
		try{
			kx = new KxSDK();
			kx.setOAuthAccessToken(access);
			// Asks for every attribute listed in fields, with the fixed 0 and 20 arguments.
			users = kx.getUsers(UserId,fields,0,20);
		}
		catch (KxException e)
		{
e.printStackTrace();
System.out.println(  " -- >> (kaixin) FindIdUser method is Exception ");
		}
		return users;
	}
	
	public List<AppStatus> getAppStatus(String uids)
	{
		System.out.println(  " -- >> getAppStatus method");
		List<AppStatus> list=null;
		// A null or blank uid list returns null without contacting the SDK.
		if(uids==null||uids.trim().length()==0) return list;
		try{
			kx = new KxSDK();
			kx.setOAuthAccessToken(access);
			list = kx.getAppStatus(uids, 0, 20);
		}
		catch(Exception e)
		{
			list=null;
System.out.println(  " -- >> (kaixin) getAppStatus method is Exception ");
		}
		return list;
	}
	
	
	public boolean addFan(String uid)
	{
		System.out.println(  " -- >> addFan method");
		boolean isSuccess=false;
		try {
			kx = new KxSDK();
			kx.setOAuthAccessToken(access);
			// uid is passed unchecked; any exception, including one caused by a null token, gives
			// false.
			isSuccess = kx.AddFan(uid);
		} catch (Exception e) {
			isSuccess=false;
System.out.println(  " -- >> (kaixin) addFan method is Exception ");
		}
		return isSuccess;
	}
	
	/**
	 * Creates a photo album.
	 * @param photoTitle album title
	 * @return
	 */
	public boolean CreatePhotoAlbum(String photoTitle)
	{
		System.out.println(  " -- >> CreatePhotoAlbum method");
		boolean isSuccess=false;
		
		try {
			kx = new KxSDK();
			kx.setOAuthAccessToken(access);
			// Only the title varies; the other arguments are fixed.
			long albumId = kx.album_create(
					photoTitle, 
					0, 
					"",


					0, 
					0, 
					"", 
					"");
			// A positive album id means success.
			if(albumId>0){ isSuccess=true;}
		} catch (Exception e) {
			isSuccess=false;
System.out.println(  " -- >> (kaixin) CreatePhotoAlbum method is Exception ");
		}
		return isSuccess;
	}

	public static void main(String[] args){



	}
	
	

	
}
