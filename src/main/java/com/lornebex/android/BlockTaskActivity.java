/*
 * Opens BlockTaskFragment in its container for the board and task named by the launching intent,
 * and closes on the up arrow.
 */
package com.lornebex.android;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Hosts BlockTaskFragment for the task named by EXTRA_KEY_BOARD_ID and EXTRA_KEY_TASK_ID.
 */
public class BlockTaskActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_block_task);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The fragment is added only on first creation; after a recreation the fragment manager
        // restores it, and adding it again would stack a second copy.
        if (savedInstanceState == null) {
            // A missing extra reads as 0 for either id.
            long boardId = getIntent().getLongExtra("EXTRA_KEY_BOARD_ID", 0);
            long taskId = getIntent().getLongExtra("EXTRA_KEY_TASK_ID", 0);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.block_task_activity_container, BlockTaskFragment.newInstance(boardId, taskId))
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
