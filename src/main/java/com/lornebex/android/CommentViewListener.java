/*
 * Callback that receives the non-empty text submitted by CommentView's add button.
 */
package com.lornebex.android;

public interface CommentViewListener{
    void onAddComment(String c);
}
