package com.wellaren.model.forum;

/** What the app knows of one forum module: the forum's info and the signed-in account. */
public final class ForumState {
	public final long moduleId;
	public ForumInfo forumInfo;
	public Account account;

	public ForumState(long moduleId) {
		this.moduleId = moduleId;
	}

	public boolean isSignedIn() {
		return account != null;
	}

	public boolean isRestricted() {
		return forumInfo != null && "1".equals(forumInfo.restricted);
	}

	public boolean canMessage() {
		return isSignedIn() && forumInfo != null && "1".equals(forumInfo.messages);
	}

	public boolean canConverse() {
		return isSignedIn() && forumInfo != null && "1".equals(forumInfo.conversations);
	}

	public boolean canSearch() {
		return forumInfo != null && "1".equals(forumInfo.search);
	}

	/** The forum's flags, each "1" when on. */
	public static final class ForumInfo {
		public String signUp;
		public String guestPeople;
		public String restricted;
		public String messages;
		public String conversations;
		public String search;
	}

	public static final class Account {
		public String userName;
		public long userId;
		public String avatarUrl;
	}
}
