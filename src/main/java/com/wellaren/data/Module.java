package com.wellaren.data;

/** One module of the app data: a web page or a forum. */
public final class Module {
	public long id;
	public String guid;
	public String type;
	public boolean isShowAd;
	public Web web;
	public String forumUrl;

	public String getGuid() {
		return guid;
	}
}
