/*
 * Holds one microblog post: its id, its creation time both as raw text and as a Date, its text,
 * picture address and source, plus a list of attached users. Getters and setters move each field
 * as is. addMicroBlogUser appends to the user list and rebuilds the list if a setter left it null.
 * toString prints only the id, the raw time and the picture for logging.
 */
package com.allavel.weibo;

import java.util.ArrayList;
import java.util.Date;

public class SinaWeiboContent {

	private long content_id;//微博ID
	
	private String content_createtime;//微博发布时间
	
	
	/**
	 * Kept alongside content_createtime, and neither setter updates the other, so callers that
	 * read both must set both.
	 */
	private Date created_at;//微博发布时间
	
	
	private String content_text;//微博内容
	
	private String thumbnail_pic;//微博图片地址
	
	private String content_source;//微博来源

	private ArrayList<SinaWeiboUser> microBlogUsers = new ArrayList<SinaWeiboUser>();
	
	public Date getCreated_at() {
		return created_at;
	}

	public void setCreated_at(Date created_at) {
		this.created_at = created_at;
	}

	/**
	 * Ignores null users, and recreates the list when setMicroBlogUsers(null) has cleared it, so
	 * the add never meets a null list.
	 */
	public void addMicroBlogUser(SinaWeiboUser microBlogUser){
		if(microBlogUser != null){
			if(microBlogUsers != null){
				microBlogUsers.add(microBlogUser);
			}else{
				microBlogUsers = new ArrayList<SinaWeiboUser>();
				microBlogUsers.add(microBlogUser);
			}
		}
	}

	@Override
	public String toString() {
		// For id 5, time "t" and no picture, the output is
		// content_id[5]content_createtime[t]thumbnail_pic[null].
		StringBuffer microBlogContent = new StringBuffer("");
		microBlogContent.append("content_id[").append(this.content_id)
				.append("]");
		microBlogContent.append("content_createtime[").append(
				this.content_createtime).append("]");
		microBlogContent.append("thumbnail_pic[").append(this.thumbnail_pic).append("]");
		return microBlogContent.toString();
	}

	public long getContent_id() {
		return content_id;
	}

	public void setContent_id(long content_id) {
		this.content_id = content_id;
	}

	public String getContent_createtime() {
		return content_createtime;
	}

	public void setContent_createtime(String content_createtime) {
		this.content_createtime = content_createtime;
	}

	public String getContent_text() {
		return content_text;
	}

	public void setContent_text(String content_text) {
		this.content_text = content_text;
	}

	public String getThumbnail_pic() {
		return thumbnail_pic;
	}

	public void setThumbnail_pic(String thumbnail_pic) {
		this.thumbnail_pic = thumbnail_pic;
	}

	public String getContent_source() {
		return content_source;
	}

	public void setContent_source(String content_source) {
		this.content_source = content_source;
	}

	public ArrayList<SinaWeiboUser> getMicroBlogUsers() {
		return microBlogUsers;
	}

	public void setMicroBlogUsers(ArrayList<SinaWeiboUser> microBlogUsers) {
		this.microBlogUsers = microBlogUsers;
	}

}
