/*
 * Holds one comment's content, time and name as strings that start empty, not null, until a setter
 * replaces them.
 */
package com.miletec.Entitys;

/**
 * 评论
 */
public class CommentEntity {
	private String commentContent = "";
	/**
	 * Kept as text; nothing here parses or checks a time format.
	 */
	private String commentTime = "";
	private String commentName = "";

	public String getCommentContent() {
		return commentContent;
	}
	public void setCommentContent(String commentContent) {
		this.commentContent = commentContent;
	}
	public String getCommentTime() {
		return commentTime;
	}
	public void setCommentTime(String commentTime) {
		this.commentTime = commentTime;
	}
	public String getCommentName() {
		return commentName;
	}
	public void setCommentName(String commentName) {
		this.commentName = commentName;
	}
}
