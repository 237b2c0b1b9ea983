/*
 * Contract for handing a task, with its position, to a details fragment.
 */
package com.lornebex.android;

import com.lornebex.android.Model.Task;

public interface TaskDetailsInterface {
    Task getTask();
    void setTask(int position, Task task);
}
