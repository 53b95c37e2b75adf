/*
 * A plain data holder for one message, filled either from a server reply in
 * UserMessageService.getMessage or from a row of the user_message table by
 * UserMessageSqlLiteHelper.query, and written back by its save.
 */
package com.allavel.user.message;

/** One message: type 0 between users, type 1 from the system; date as yyyy-MM-dd HH:mm:ss. */
public class UserMessage {
	/**
	 * The server gives this id. It is also the primary key of the local table, so saving a message
	 * with a known id replaces the stored row.
	 */
	private long id;
	private int type;
	private String fromusername;
	private String tousername;
	private String content;
	private String date;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getFromusername() {
		return fromusername;
	}

	public void setFromusername(String fromusername) {
		this.fromusername = fromusername;
	}

	public String getTousername() {
		return tousername;
	}

	public void setTousername(String tousername) {
		this.tousername = tousername;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}
}
