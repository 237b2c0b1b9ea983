/*
 * Callback through which a subtask form hands over the new subtask's text and assignee.
 */
package com.lornebex.android;

public interface SubTaskViewListener {
    void onAddSubTask(String description, String assignee);
}
