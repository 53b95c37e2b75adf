/*
 * Collects optional targeting values under fixed keys and renders them as a URL query fragment,
 * which AdFullScreenView appends to its request URL. Each setter writes one key, so calling it
 * again overwrites the earlier value. ErrorCode and Gender return readable texts from toString,
 * and Gender's text is what gets sent.
 */
package com.altara.ads;

import android.location.Location;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class AdRequest {

	/**
	 * One value per key; as a HashMap it gives no fixed order to the rendered parameters.
	 */
	private HashMap        <String,String>    iParas=new HashMap<String,String>();
	
	public enum ErrorCode {
		INVALID_REQUEST("Invalid Ad request."),
		NO_FILL("Ad request successful, but no ad returned due to lack of ad inventory."),
		NETWORK_ERROR("A network error occurred."),
		INTERNAL_ERROR("There was an internal error.");

		private String des;
		
		private ErrorCode(String des) {
			this.des = des;
		}

		@Override
		public String toString() {
			return des;
		}
	}
	
	public enum Gender {
		MALE("male"),
		FEMALE("female");

		private String des;
		
		private Gender(String des) {
			this.des = des;
		}

		@Override
		public String toString() {
			return des;
		}
	}
	
	public void setGender(Gender gender) {
		// gender must be non-null, since its toString supplies the sent value, "male" or "female".
		iParas.put("cust_gender",gender.toString());
	}
	
	public void setBirthday(String birthday) {
		iParas.put("cust_birthday",birthday);
	}
	
	 /** Keywords to use in ad targeting. */
	public void setKeywords(String keywords) {
		iParas.put("keywords",keywords);
	}

	/** Targeting info for the ad request. */
	public void setExtras(String extras) {
		iParas.put("extras",extras);
	}
	
	public void setLocation(Location location) 
	{
		if(location!=null)
		{
			// Longitude first: longitude 116.4 and latitude 39.9 give "116.4,39.9". A null
			// location keeps any earlier value.
			String gps_loc=location.getLongitude()+","+location.getLatitude();
			iParas.put("cust_geo",gps_loc);
		}
	}
	
	/**
	 * Builds "key=value" pairs joined by "&", with values URL-encoded and keys as stored; an empty
	 * map gives "". Example: keywords "red car" gives "keywords=red+car".
	 */
	public String getAdReqParaString() {
		
		String paras="";		
		
		Iterator<Map.Entry<String, String>> it = iParas.entrySet().iterator(); 
		while (it.hasNext()) {
			Map.Entry<String,String> entry = it.next(); 
			String  key    =entry.getKey();
			String  value  =entry.getValue();
			
			String v="";			
			// UTF-8 is a charset every Java platform must support, so the empty fallback is not
			// reached in practice.
			try {
				v = URLEncoder.encode(value, "utf-8");
			} catch (UnsupportedEncodingException e) {
				
				e.printStackTrace();
			}
			
			paras+=key+"="+v;			
			
			// Adds "&" only between pairs, never after the last.
			if(it.hasNext()){
				paras+="&";
			}		
		} 
		
		return paras;			
	}
}
