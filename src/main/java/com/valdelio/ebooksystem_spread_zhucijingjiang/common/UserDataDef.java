/*
 * Defines two enums that pair a lowercase type name with a numeric string code, one for bookmark
 * kinds and one for collected items, and lets callers turn a name back into a constant. Each
 * lookup scans the constants in declaration order and falls back to the unknown constant, whose
 * code is "-1", when nothing matches.
 */
package com.valdelio.ebooksystem_spread_zhucijingjiang.common;

public class UserDataDef { 

	public enum BookmarkType {
		
		BOOKMARK_TYPE_UNKNOWN("unknown", "-1"),
		BOOKMARK_TYPE_BOOKMARK("bookmark", "0"),
		BOOKMARK_TYPE_PROGRESS("progress", "1");
		
		private String bookmarkTypeName = "";
		private String bookmarkTypeValue = "";
		
		BookmarkType(String bookmarkTypeName, String bookmarkTypeValue) {
			this.bookmarkTypeName = bookmarkTypeName;
			this.bookmarkTypeValue = bookmarkTypeValue;
		}

		public String getBookmarkTypeName() {
			return bookmarkTypeName;
		}

		public String getBookmarkTypeValue() {
			return bookmarkTypeValue;
		}
		
		/**
		 * Matching ignores case, so "Progress" gives BOOKMARK_TYPE_PROGRESS. A null or unlisted
		 * name such as "note" matches nothing, because equalsIgnoreCase returns false for null,
		 * and the default unknown constant is returned.
		 */
		public static BookmarkType fromBookmarkTypeName(String bookmarkTypeName) {
			BookmarkType bookmarkType = BookmarkType.BOOKMARK_TYPE_UNKNOWN;
			
			for (BookmarkType one : BookmarkType.values()) {
				if (one.getBookmarkTypeName() != null &&
						one.getBookmarkTypeName().equalsIgnoreCase(bookmarkTypeName)) {
					bookmarkType = one;
					break;
				}
			}
			
			return bookmarkType;
		}
	}
	
	
	public enum CollectionType {
		
		COLLECTION_TYPE_UNKNOWN("unknown", "-1"),
		COLLECTION_TYPE_SENTENCE("sentence", "0"),
		COLLECTION_TYPE_WORD("word", "1");
		
		private String collectionTypeName = "";
		private String collectionTypeValue = "";
		
		CollectionType(String collectionTypeName, String collectionTypeValue) {
			this.collectionTypeName = collectionTypeName;
			this.collectionTypeValue = collectionTypeValue;
		}

		public String getCollectionTypeName() {
			return collectionTypeName;
		}

		public String getCollectionTypeValue() {
			return collectionTypeValue;
		}
		
		/**
		 * Works like the bookmark lookup: "WORD" yields COLLECTION_TYPE_WORD, while null or any
		 * other name yields COLLECTION_TYPE_UNKNOWN.
		 */
		public static CollectionType fromCollectionTypeName(String collectionTypeName) {
			CollectionType collectionType = CollectionType.COLLECTION_TYPE_UNKNOWN;
			
			for (CollectionType one : CollectionType.values()) {
				if (one.getCollectionTypeName() != null &&
						one.getCollectionTypeName().equalsIgnoreCase(collectionTypeName)) {
					collectionType = one;
					break;
				}
			}
			
			return collectionType;
		}
	}
	
	
}
