/*
 * Holds one video asset's metadata as mutable, serializable fields: strings default to empty and
 * most numbers default to 0, and setters fill them. The numeric fields with string setter
 * overloads parse the text and keep the old value when parsing fails. getDisplayName builds a
 * title from the asset's own name, its assetIdX index and, for some assetType codes, the name of
 * an asset fetched through VideoAssetMap by id and type. getShortDisplayName builds a shorter
 * label from this asset alone, and clone gives a field-by-field copy.
 */
package com.allavel.common;

import android.app.Application;

import java.io.Serializable;

public class VideoAsset implements Cloneable, Serializable{

	private static final long serialVersionUID = -2072574083677171949L;
	private String 	imageUrl = "";
	private String  bigImageUrl = "";
	private String 	assetType = "";
	private String 	assetName = "";
	private String 	assetCode = "";
	private long 	assetId = 0;
	private long 	assetIdX = 0;
	private String  assetKey = "";
	private String 	assetDescription = "";
	private String 	assetDirector = "";
	private String 	assetActor = "";
	private int 	assetYear = 0;
	private String 	category = "";
	private String	assetSource = "";
	private String	assetSourceCode = "";
	private long   	itemId = 0;
	private String 	origin = "";
	private String 	showTime = "";
	/**
	 * Defaults to "0", so a newly built asset counts as a parent in isParentAsset until setType
	 * changes it.
	 */
	private String 	type = "0";
	private int 	finished = 0;
	private int 	total = 0;
	private String  assetPinyin = "";
	/**
	 * Starts at -1, unlike the other numeric fields, which start at 0.
	 */
	private double  vote = -1;
	private int     score = 0;
	private String  smallPhotoImageUrl = "";
	
	public String getSmallPhotoImageUrl() {
		return smallPhotoImageUrl;
	}

	public void setSmallPhotoImageUrl(String smallPhotoImageUrl) {
		this.smallPhotoImageUrl = smallPhotoImageUrl;
	}
	
	public void setAssetSource(String assetSource) {
		this.assetSource = assetSource;
	}
	
	public String getAssetSource() {
		return assetSource;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public int getAssetYear() {
		return assetYear;
	}
	
	/**
	 * Parses the text as a decimal int. On bad or null input the exception is caught and the year
	 * keeps its previous value: "2010" sets 2010, while "n/a" leaves 0 on a fresh object.
	 */
	public void setAssetYear(String assetYear) {
		try{
		this.assetYear = Integer.parseInt(assetYear);
		}catch(Exception e){
			
		}
	}
	
	public void setAssetYear(int assetYear) {
		this.assetYear = assetYear;
	}

	public String getAssetDirector() {
		return assetDirector;
	}

	public void setAssetDirector(String assetDirector) {
		this.assetDirector = assetDirector;
	}

	public String getAssetActor() {
		return assetActor;
	}

	public void setAssetActor(String assetActor) {
		this.assetActor = assetActor;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setAssetName(String assetName) {
		this.assetName = assetName;
	}

	public String getAssetName() {
		return assetName;
	}

	public void setAssetCode(String assetCode) {
		this.assetCode = assetCode;
	}

	public String getAssetCode() {
		return assetCode;
	}

	public void setAssetDescription(String assetDescription) {
		this.assetDescription = assetDescription;
	}

	public String getAssetDescription() {
		return assetDescription;
	}
	
	public void setAssetId(long assetId) {
		this.assetId = assetId;
	}

	/**
	 * Same parse-or-keep rule as setAssetYear, using Long.parseLong, so "42" sets 42 and "" leaves
	 * the id unchanged.
	 */
	public void setAssetId(String assetId) {
		try{
		this.assetId = Long.parseLong(assetId);
		}catch(Exception e){
			
		}
	}
	
	public long getAssetId() {
		return assetId;
	}

	public void setAssetType(String assetType) {
		this.assetType = assetType;
	}

	public String getAssetType() {
		return assetType;
	}
	
    /**
     * No CloneNotSupportedException is thrown here because the class implements Cloneable. Every
     * field is a primitive or a String, so the copy and the original can be changed independently
     * through setters.
     */
    public  Object  clone(){
        VideoAsset   o   =   null;
        try{
            o   =   (VideoAsset)super.clone();
        }catch(CloneNotSupportedException   e){
            e.printStackTrace();
        }
        return   o;
    }

	public void setAssetSourceCode(String assetSourceCode) {
		this.assetSourceCode = assetSourceCode;
	}

	public String getAssetSourceCode() {
		return assetSourceCode;
	}

	public void setItemId(long itemId) {
		this.itemId = itemId;
	}

	public void setItemId(String itemId) {
		try{
		this.itemId = Long.parseLong(itemId);
		}catch(Exception e){
	
		}
	}
	
	public long getItemId() {
		return itemId;
	}

	public void setOrigin(String origin) {
		this.origin = origin;
	}

	public String getOrigin() {
		return origin;
	}

	public void setAssetIdX(long assetIdX) {
		this.assetIdX = assetIdX;
	}

	public void setAssetIdX(String assetIdX) {
		try{
		this.assetIdX = Long.parseLong(assetIdX);
		}catch(Exception e){
			
		}
	}
	
	public long getAssetIdX() {
		return assetIdX;
	}

	public void setShowTime(String showTime) {
		this.showTime = showTime;
	}

	public String getShowTime() {
		return showTime;
	}
	
	public void setAssetKey(String assetKey){
		this.assetKey = assetKey;
	}
	
	public String getAssetKey(){
		return this.assetKey;
	}
	
	public void setBigImageUrl(String bigImageUrl){
		this.bigImageUrl = bigImageUrl;
	}
	
	public String getBigImageUrl(){
		return this.bigImageUrl;
	}
	
	/**
	 * Calls trim on assetName, so assetName must not be null. The parent lookup runs for every
	 * type, and when it returns null the placeholder string stands in for the parent name.
	 */
	public String getDisplayName(Application app) {
		String result = this.getAssetName().trim();
		VideoAsset parent = VideoAssetMap.instance().getAsset(
				getAssetId(), getAssetType(), app);
		String parentAssetName = "暂缺片名";
		
		if (parent != null) {
			parentAssetName = parent.getAssetName();
		}
		// For types "11" and "13" with a positive assetIdX, the result is parent name + "第" +
		// index + "集", e.g. parent "Show" with index 3 gives "Show第3集". Otherwise the result is
		// the untrimmed own name.
		if (this.getAssetType().equals("11")
				|| this.getAssetType().equals("13")) {
			if (getAssetIdX() > 0) {
				result = parentAssetName + "第" + getAssetIdX() + "集";
			}else{
				result = this.getAssetName();
			}
		} else if (this.getAssetType().equals("12")) {
			// Type "12" changes the result only when a parent was found and assetIdX is positive.
			// In that case an empty own name becomes parent name + showTime and a non-empty one is
			// kept untrimmed; in every other case the trimmed name stays.
			if (!(parent == null) && getAssetIdX()>0) {
				if(this.getAssetName() == null || "".equals(this.getAssetName())){
					result = parentAssetName + this.getShowTime();
				}else{
					result = this.getAssetName();
				}
			}
		} else if (this.getAssetType().equals("15")) {
			// Type "15" with a parent and a positive index prefixes the parent name and index:
			// "Show", 4 and "Pilot" give "Show 4:Pilot", and an empty trimmed name gives "Show 4".
			// Any other type returns the trimmed own name.
			if(!(parent == null) && getAssetIdX()>0){
				if (result != null && result.length() == 0) {
					result = parentAssetName + " " + getAssetIdX();
				} else {
					result = parentAssetName + " " + getAssetIdX() + ":"
							+ result;
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Builds a label without the parent lookup, using the same type codes, each rule only for a
	 * positive assetIdX. "11"/"13" give "第" + index + "集", "12" gives showTime or the name if
	 * showTime is empty, and "15" gives index + ":" + trimmed name, e.g. "4:Pilot".
	 */
	public String getShortDisplayName(Application app) {
		String result = this.getAssetName().trim();
		if (this.getAssetType().equals("11")
				|| this.getAssetType().equals("13")) {
			if (getAssetIdX() > 0) {
				result = "第" + getAssetIdX() + "集";
			}else{
				result = this.getAssetName();
			}
		} else if (this.getAssetType().equals("12")) {
			if (getAssetIdX()>0) {
				if(this.getShowTime() == null || "".equals(this.getShowTime()))
					result = this.getAssetName();
				else
					result = this.getShowTime();
			}
		} else if (this.getAssetType().equals("15")) {
			if(getAssetIdX()>0){
				result = getAssetIdX() + ":"
						+ result;
			}
		}
		
		return result;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getType() {
		return type;
	}
	
	/**
	 * True only when type equals "0", the default value.
	 */
	public boolean isParentAsset() {
		return type.equals("0");
	}

	public int getFinished() {
		return finished;
	}

	/**
	 * Same parse-or-keep rule as the other string setters; finished and total have no int setter
	 * overload.
	 */
	public void setFinished(String finished) {
		try {
			this.finished = Integer.parseInt(finished);
		} catch (Exception e) {

		}
	}

	public int getTotal() {
		return total;
	}

	public void setTotal(String total) {
		try {
			this.total = Integer.parseInt(total);
		} catch (Exception e) {

		}
	}

	public void setAssetPinyin(String assetPinyin) {
		this.assetPinyin = assetPinyin;
	}

	public String getAssetPinyin() {
		return assetPinyin;
	}

	public void setVote(double vote) {
		this.vote = vote;
	}

	public double getVote() {
		return vote;
	}
	
	public void setScore(int score){
		this.score = score;
	}
	
	public void setScore(String score) {
		try {
			this.score = Integer.parseInt(score);
		} catch (Exception e) {

		}
	}
	
	public int getScore(){
		return this.score;
	}

	public int getTranslate() {
		return score;
	}
}
