/*
 * Callback that CommentItemView uses to report, by historyId, that a comment was expanded or
 * collapsed.
 */
package com.lornebex.android;

public interface CommentItemViewListener {
    void onCommentExpanded(Long historyId);
    void onCommentCollapsed(Long historyId);
}
