package com.lornebex.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.widget.RelativeLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.lornebex.android.Data.LornebexContentProvider;
import com.lornebex.android.Data.LornebexService;
import com.lornebex.android.Model.Attachment;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Hashtable;

import org.apache.commons.io.FileUtils;

/**
 * Shows slide show of all card attachments.
 */

public class AttachmentsActivity extends AppCompatActivity implements ErrorFragmentRefreshListener {

    /**
     * Subfolder of the cache directory; the full path is the cache directory path followed by this
     * suffix. It is created in onCreate and removed in onDestroy, so it lasts only while this
     * activity instance exists.
     */
    public static final String TEMP_DIR = "/temp";
    /**
     * Index into the attachment list that the pager opens on. The list is built from this task's
     * attachment rows, so the sender's position must refer to the same order.
     */
    public static final String EXTRA_KEY_POSITION = "EXTRA_KEY_POSITION";
    private static final String TAG = "AttachmentsActivity";
    /**
     * Bundle key for the index-to-filepath map that onSaveInstanceState writes and
     * restoreFilepaths reads.
     */
    private static final String FILEPATHS_LIST_KEY = "FILEPATHS_LIST_KEY";

    Cursor mAttachmentsCursor;
    ArrayList<Attachment> mAttachmentsList;
    int mCurrentPosition = 0;
    RelativeLayout mRootLayout;
    ViewPager mAttachmentsPager;
    AttachmentsPagerAdapter mAttachmentsPagerAdapter;
    Long mTaskID;
    BroadcastReceiver mBroadcastReceiver;

    // Take reference to all AttachmentFragments in memory so that they can be updated whenever new file is available.
    Hashtable<Integer, WeakReference<AttachmentFragment>> fragmentReferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_attachments);

        createTempDirectory();

        // Initialise fragment reference map
        fragmentReferences = new Hashtable<Integer, WeakReference<AttachmentFragment>>();

        // Get extras from the intent
        mTaskID = getIntent().getLongExtra("EXTRA_KEY_TASK_ID", 0);
        // Must be a valid index into mAttachmentsList; displayMetaInfo reads it without a bounds
        // check. A missing task id falls back to 0, and a missing position falls back to 0.
        mCurrentPosition = getIntent().getIntExtra(EXTRA_KEY_POSITION, 0);

        // Create receiver for LornebexService events
        mBroadcastReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {

                Bundle extras = intent.getExtras();
                int requestCode = intent.getIntExtra(LornebexService.EXTRA_REQUEST_CODE, 0);
                boolean success = intent.getBooleanExtra(LornebexService.EXTRA_FUNCTION_STATUS, false);

                switch (requestCode) {
                    // Every LornebexService broadcast shares one action, so only results for
                    // attachment downloads (code 131) are handled here. Other codes are ignored.
                    case 131:
                        Bundle taskInfo = intent.getBundleExtra(LornebexService.EXTRA_EXTRA_SENT);
                        // The lookup key is the lower-cased literal "uniquename". The reply is
                        // matched to an attachment by unique name rather than by index.
                        String requestUniqueName = taskInfo.getString(LornebexService.FIELD_UNIQUE_NAME.toLowerCase(), "");

                        // Find position of attachment for which the request was sent
                        for (int i = 0; i < mAttachmentsList.size(); i++) {

                            Attachment attachment = mAttachmentsList.get(i);
                            if (requestUniqueName.equals(attachment.getUniqueName())) {

                                // Extract path to file in cache
                                String filepath = extras.getString("attachment", "");

                                // On success the fragment is updated in place. The pager is not
                                // rebuilt, so pages stay where they are.
                                if (success && filepath != null) {
                                    // Attachment downloaded successfully, update attachment info
                                    attachment.setFilepath(filepath);
                                    attachment.setLoaded(true);

                                    // If fragment is present in memory, update it to show the thumbnail
                                    AttachmentFragment fragment = getFragment(i);
                                    if (fragment != null) {
                                        fragment.update();
                                    }
                                } else {
                                    // Download of attachment has errors
                                    String exceptionName = LornebexService.getErrorFromIntent(context, intent);
                                    // No loaded flag is set here. The attachment stays not loaded.
                                    attachment.setError(exceptionName);

                                    // Notify views that underlying dataset has changed to present error message
                                    mAttachmentsPagerAdapter.notifyDataSetChanged();
                                }
                                break;
                            }
                        }
                        // Continue with the rest of queued downloads
                        loadNextAttachment();
                        break;
                }
            }
        };
        IntentFilter intentFilter = new IntentFilter(LornebexService.ACTION_EXECUTE_FUNCTION);
        // Registered before the first download request is sent, so the first result is not missed.
        // Unregistered in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(mBroadcastReceiver, intentFilter);

        // Load attachments info from the Database
        loadAttachmentsMetaInfo();

        // Restore paths of already downloaded attachment files
        restoreFilepaths(savedInstanceState);

        // The list must be filled before restoreFilepaths runs, because restoring writes into its
        // elements. A recreated activity reuses the saved paths and starts no downloads here.
        if (savedInstanceState == null) {

            // Load attachments thumbnails
            startLoadingAttachments();
        }

        mRootLayout = findViewById(R.id.activity_attachments);
        mAttachmentsPager = findViewById(R.id.attachments_pager);
        // Created after the list is filled, because getCount reads mAttachmentsList.size().
        mAttachmentsPagerAdapter = new AttachmentsPagerAdapter(getSupportFragmentManager());

        mAttachmentsPager.setAdapter(mAttachmentsPagerAdapter);
        mAttachmentsPager.addOnPageChangeListener(createPageChangeListener());
        mAttachmentsPager.setCurrentItem(mCurrentPosition);

        // Setup and show action bar
        setupActionBar();
    }

    // Setup displaying of action bar
    private void setupActionBar() {

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);

            // Display meta info of current attachment
            displayMetaInfo(mCurrentPosition);
        }
    }

    /**
     * Load meta info for all attachments of the current task from the db
     */
    private void loadAttachmentsMetaInfo() {

        // Query meta info of the task attachments from local database
        Uri contentUri = LornebexContentProvider.CONTENT_ATTACHMENTS_URI;
        String[] columnsToReturn = new String[]{
                LornebexContentProvider.KEY_ID,
                LornebexContentProvider.KEY_ATTACHMENTS_CLIENT_NAME,
                LornebexContentProvider.KEY_ATTACHMENTS_UNIQUE_NAME,
                LornebexContentProvider.KEY_ATTACHMENTS_FILE_TYPE,
                LornebexContentProvider.KEY_ATTACHMENTS_TASK_PARENT_ID
        };

        // Select only attachments that belong to current task
        String where = LornebexContentProvider.KEY_ATTACHMENTS_TASK_PARENT_ID + "= ? ";
        String[] whereArgs = new String[]{Long.toString(mTaskID)};

        // If db has remote attachments meta info then load it
        mAttachmentsCursor = getContentResolver().query(contentUri, columnsToReturn, where, whereArgs, null);
        // Always non-null after this call; it is empty when the query returns no rows or a null
        // cursor.
        mAttachmentsList = new ArrayList<>();

        if (mAttachmentsCursor != null) {

            // Fill Attachment objects with meta info read from db
            for (int i = 0; i < mAttachmentsCursor.getCount(); i++) {

                // Load meta info of attachment
                mAttachmentsCursor.moveToPosition(i);
                Attachment remoteAttachment = new Attachment();
                remoteAttachment.setTaskID(mTaskID);
                remoteAttachment.setClientName(mAttachmentsCursor.getString(mAttachmentsCursor.
                        getColumnIndexOrThrow(LornebexContentProvider.KEY_ATTACHMENTS_CLIENT_NAME)));
                remoteAttachment.setUniqueName(mAttachmentsCursor.getString(mAttachmentsCursor.
                        getColumnIndexOrThrow(LornebexContentProvider.KEY_ATTACHMENTS_UNIQUE_NAME)));
                remoteAttachment.setFileType(mAttachmentsCursor.getString(mAttachmentsCursor.
                        getColumnIndexOrThrow(LornebexContentProvider.KEY_ATTACHMENTS_FILE_TYPE)));

                // Check if file is already downloaded to the cache directory
                File attachmentFile = new File(getCacheDir(), remoteAttachment.getUniqueName());
                // Files already in the cache directory, named by unique name, count as loaded, so
                // no request is sent for them.
                if (attachmentFile.exists()) {
                    // Then use local version to display
                    remoteAttachment.setFilepath(attachmentFile.getPath());
                    remoteAttachment.setLoaded(true);
                }

                // Add attachment item to global list
                mAttachmentsList.add(remoteAttachment);
            }
            mAttachmentsCursor.close();
        }
    }

    // Loads all attachments that are not already downloaded and loaded
    private void startLoadingAttachments() {

        // Start loading all attachments that are not already loaded
        loadNextAttachment();
    }

    // Requests the not yet loaded attachment closest to the current position, alternating left and right
    private void loadNextAttachment() {

        int offset = 0;
        int direction = -1;
        int loaded = 0;
        // Visits the current position first, then alternates right and left at growing distance.
        // For example, position 2 of 5 gives 2, 3, 1, 4, 0. Indices outside the list are skipped.
        // The first one found that is not loaded and has no error is requested, and the method
        // returns; one with an error waits for the error page's retry. The loop stops once every
        // attachment has been counted as loaded or failed; an empty list exits after one pass.
        do {
            int i = mCurrentPosition + (offset * direction);
            if (i >= 0 && i < mAttachmentsList.size()) {

                Attachment attachment = mAttachmentsList.get(i);
                if (!attachment.isLoaded() && attachment.getError() == null) {
                    LornebexService.getAttachment(this, 131, attachment, false);
                    Log.d(TAG, "Loading attachment " + i);
                    return;
                } else {
                    loaded++;
                }
            }

            // Get next attachment in queue for download
            if (direction == 1) {
                direction = -1;
            } else {
                offset++;
                direction = 1;
            }

        } while (loaded < mAttachmentsList.size());
    }

    public AttachmentFragment getFragment(int position) {
        WeakReference<AttachmentFragment> weakReference = fragmentReferences.get(position);
        // Null when no AttachmentFragment was created for this position or it has been
        // garbage-collected. The weak references keep this map from holding destroyed fragments.
        AttachmentFragment fragment = weakReference != null ? weakReference.get() : null;
        return fragment;
    }

    private ViewPager.OnPageChangeListener createPageChangeListener() {

        return new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

                mCurrentPosition = position;

                // Update meta info displayed in action bar
                displayMetaInfo(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        };
    }

    // Display attachment meta info in action bar
    private void displayMetaInfo(int position) {

        // Get the attachment object to display meta info
        Attachment attachment = mAttachmentsList.get(position);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(attachment.getClientName());
        }
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();

        // Stop receiving request results
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver);
        // onDestroy also runs when the activity is recreated, so the temp folder is emptied then
        // too; onCreate creates it again.
        deleteTempDirectory();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        // Save filepath references for all downloaded attachments
        Bundle filepaths = new Bundle();
        // Keys are list indices as strings. Restoring assumes the database query returns
        // attachments in the same order.
        for (int i = 0; i < mAttachmentsList.size(); i++) {
            Attachment item = mAttachmentsList.get(i);
            if (item.getFilepath() != null) {
                filepaths.putString(String.valueOf(i), item.getFilepath());
            }
        }
        outState.putBundle(FILEPATHS_LIST_KEY, filepaths);
    }

    // Restore references to all downloaded attachments
    private void restoreFilepaths(Bundle savedInstanceState) {

        if (savedInstanceState != null) {

            Bundle filepaths = savedInstanceState.getBundle(FILEPATHS_LIST_KEY);

            if (filepaths != null) {
                for (int i = 0; i < mAttachmentsList.size(); i++) {

                    String filepath = filepaths.getString(String.valueOf(i));

                    if (filepath != null) {
                        mAttachmentsList.get(i).setFilepath(filepath);
                        mAttachmentsList.get(i).setLoaded(true);
                    }
                }
            }
        }
    }

    @Override
    public void refresh() {

        // Called from the error page. The result comes back through the 131 branch of the
        // receiver.
        Attachment attachment = mAttachmentsList.get(mCurrentPosition);

        // Try to reload current attachment
        LornebexService.getAttachment(this, 131, attachment, false);

        mAttachmentsPagerAdapter.notifyDataSetChanged();
    }

    public Attachment getAttachment(int position) {
        return mAttachmentsList.get(position);
    }

    // Creates new directory in cache folder to temporary save preloaded images
    private void createTempDirectory() {

        try {
            // Get file directory from app space
            File dir = new File(getCacheDir().getPath() + TEMP_DIR);
            FileUtils.forceMkdir(dir);
        } catch (IOException exception) {
            FirebaseCrashlytics.getInstance().recordException(exception);
            exception.printStackTrace();
        }
    }

    // Deletes the temporary directory in the cache folder
    private void deleteTempDirectory() {

        try {
            // Get file directory from app space and purge it
            File dir = new File(getCacheDir().getPath() + TEMP_DIR);
            FileUtils.deleteDirectory(dir);
        } catch (IOException exception) {
            Log.e(TAG, "Error deleting cache dir", exception);
        }
    }

    /**
     * ViewPager adapter providing AttachmentFragments for a ViewPager to display when user swipes left or right.
     */
    class AttachmentsPagerAdapter extends FragmentStatePagerAdapter {

        AttachmentsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {

            Attachment attachment = mAttachmentsList.get(position);

            Fragment pagerFragment;

            // Only AttachmentFragments are recorded in fragmentReferences. Error pages are never
            // updated in place.
            if (attachment.getError() == null) {

                // Create fragment and feed it with the current position and attachment
                pagerFragment = AttachmentFragment.newInstance(position, mAttachmentsList.get(position));

                // Take reference to created fragment
                fragmentReferences.put(position, new WeakReference<>((AttachmentFragment) pagerFragment));

            } else {

                // Display error fragment
                pagerFragment = ErrorFragment.newInstance(null, attachment.getError());
            }

            return pagerFragment;
        }

        @Override
        public int getCount() {
            return mAttachmentsList.size();
        }

        // Allows properly updating fragments in the ViewPager
        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes ViewPager discard and recreate every page on
            // notifyDataSetChanged, so error and normal pages can replace each other.
            return POSITION_NONE;
        }
    }
}
