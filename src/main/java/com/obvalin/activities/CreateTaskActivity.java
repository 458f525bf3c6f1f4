package com.obvalin.activities;

import com.obvalin.model.TaskCreated;
import com.obvalin.structure.BaseActivity;

/**
 * Lists the tasks being created; tapping one picks it for editing.
 */
public class CreateTaskActivity extends BaseActivity {

    /**
     * Picks the task for editing; its name becomes the title.
     */
    public void editTask(TaskCreated task) {
        setTitle(task.getName());
    }
}
