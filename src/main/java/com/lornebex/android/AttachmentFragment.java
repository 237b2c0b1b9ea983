/*
 * Shows one attachment and lets the user send, view or download its local file. newInstance sets
 * the position and attachment directly; on recreation only the position is saved, and the
 * attachment is fetched again by that position from the hosting AttachmentsActivity. onCreateView
 * binds the views, restores state, reads the screen size and calls update, which shows either a
 * scaled image or the upper-cased file type once a file path exists, and enables the menu items
 * only then. Each action first copies the file under its client name into a target directory,
 * after resolveInDirectory checks that the path stays inside it.
 */
package com.lornebex.android;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.lornebex.android.Model.Attachment;
import com.lornebex.android.Utilities.General;
import com.lornebex.android.Utilities.ImageUtils;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;

import org.apache.commons.io.FileUtils;

/**
 * A fragment that represents an attachment.
 */
public class AttachmentFragment extends Fragment {

    /**
     * Only the position is saved under this key; the attachment object itself is never put in the
     * bundle.
     */
    private static final String POSITION_KEY = "POSITION_KEY";

    /**
     * Request code matched in onRequestPermissionsResult to retry the download after a grant.
     */
    private static final int WRITE_EXTERNAL_STORAGE_FOR_DOWNLOAD = 0;

    /**
     * Supplies the file path, file type, client name and task ID used by every action.
     */
    Attachment mAttachment;

    int mPosition;

    /**
     * Filled in onCreateOptionsMenu so updateMenuItemsStatus can switch the send, view and
     * download items together.
     */
    ArrayList<MenuItem> mMenuItems = new ArrayList<>();

    Menu mMenu;

    ImageView mImageView;

    ProgressBar mProgressBar;

    TextView mTextView;

    /**
     * Screen size in pixels, passed as the target bounds when decoding an image so a large picture
     * is sampled down.
     */
    int mWindowHeight;

    int mWindowWidth;

    /**
     * Creates a new instance of the object.
     *
     * @param position The position of the attachment
     * @param attachment the attachment to display
     * @return The new fragment instance
     */
    public static AttachmentFragment newInstance(int position, Attachment attachment) {
        // Fields are set directly rather than through arguments, so a system-recreated fragment
        // has them empty until restoreAttachment reads the saved position.
        AttachmentFragment af = new AttachmentFragment();
        af.mPosition = position;
        af.mAttachment = attachment;
        return af;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_attachment, container, false);
        mImageView = view.findViewById(R.id.attachmentFragmentImageView);
        mProgressBar = view.findViewById(R.id.attachmentFragmentProgressBar);
        mTextView = view.findViewById(R.id.attachmentFragmentTextView);

        // Runs before update so a recreated fragment has its attachment back before anything is
        // drawn.
        restoreAttachment(savedInstanceState);

        // show that overflow menu
        makeActionOverflowMenuShown();

        // Without this, onCreateOptionsMenu is not called and the action items never appear.
        setHasOptionsMenu(true);

        // Must run before update, which hands these dimensions to the image decoder.
        getWindowDimensions();

        update();
        return view;
    }

    private void getWindowDimensions() {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        mWindowHeight = displaymetrics.heightPixels;
        mWindowWidth = displaymetrics.widthPixels;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(POSITION_KEY, mPosition);
    }

    private void restoreAttachment(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // The default of -1 marks a bundle without a saved position; 0 is a valid position,
            // hence the >= 0 test.
            int position = savedInstanceState.getInt(POSITION_KEY, -1);
            if (position >= 0) {
                mPosition = position;
                // Casts the host to AttachmentsActivity and looks the attachment up again by
                // index.
                mAttachment = ((AttachmentsActivity)getActivity()).getAttachment(mPosition);
            }
        }
    }

    /**
     * Update the attachment view. Once the attachment is downloaded it is displayed to the user
     * and the menu is enabled.
     */
    public void update() {
        // Also skips updateMenuItemsStatus, which reads the attachment's file path.
        if (mAttachment == null) {
            return;
        }

        // A null path means the file is not local yet; the progress bar and views are left as they
        // are and only the menu state is refreshed.
        if (mAttachment.getFilepath() != null) {
            // work out the type of the file and if it is an image present it to the user.
            String filetype = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                mAttachment.getFileType().replace(".", "").toLowerCase());
            // The extension is stripped of dots and lower-cased first, so ".JPG" is looked up as
            // "jpg"; any MIME type containing "image", such as "image/jpeg", is decoded as a
            // bitmap.
            if (filetype != null && filetype.contains("image")) {
                mImageView.setImageBitmap(ImageUtils.decodeSampledBitmap(mAttachment.getFilepath(),
                    mWindowWidth, mWindowHeight));

                mTextView.setVisibility(View.INVISIBLE);
            } else {
                // toUpperCase keeps the dot, so a ".pdf" file shows ".PDF".
                mTextView.setText(mAttachment.getFileType().toUpperCase());
                mTextView.setVisibility(View.VISIBLE);
            }
            mProgressBar.setVisibility(View.INVISIBLE);
        }

        // mMenuItems is empty until the menu is created, so an early call changes nothing.
        updateMenuItemsStatus();
    }

    // Make the overflow menu show at all times
    private void makeActionOverflowMenuShown() {
        try {
            ViewConfiguration config = ViewConfiguration.get(getContext());
            // Setting this ViewConfiguration field to false makes the framework treat the device
            // as having no hardware menu key, so the overflow button is drawn; any reflection
            // failure is swallowed and the default behaviour remains.
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if (menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        } catch (Exception ex) {
            // Ignore
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.attachment, menu);
        mMenu = menu;

        // Get the needed menu items to set their enabled state whenever we need
        MenuItem sendMenuItem = menu.findItem(R.id.attachmentMenuSend);
        MenuItem viewMenuItem = menu.findItem(R.id.attachmentMenuView);
        MenuItem downloadMenuItem = menu.findItem(R.id.attachmentMenuDownload);
        mMenuItems.add(sendMenuItem);
        mMenuItems.add(viewMenuItem);
        mMenuItems.add(downloadMenuItem);

        // Sets the initial state at once, since update may already have run before the menu
        // existed.
        updateMenuItemsStatus();
    }

    // Enable or disable the menu options based the status of the download
    private void updateMenuItemsStatus() {
        // check if the file is downloaded
        boolean fileDownloaded = mAttachment.getFilepath() != null;
        // All three items share one rule: enabled exactly when the file is local.
        for (MenuItem item : mMenuItems) {
            item.setEnabled(fileDownloaded);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.attachmentMenuSend:
                sendOrViewAttachment(Intent.ACTION_SEND);
                break;
            case R.id.attachmentMenuView:
                sendOrViewAttachment(Intent.ACTION_VIEW);
                break;
            case R.id.attachmentMenuDownload:
                downloadAttachment();
                break;
        }
        // Returns true for every item, including ids not handled above.
        return true;
    }

    // downloading the file
    private void downloadAttachment() {
        File attachment = new File(mAttachment.getFilepath());
        try {
            // The target is the app-specific external downloads directory; a client name such as
            // "../x" that would leave it makes resolveInDirectory throw.
            File downloadedFile = resolveInDirectory(getContext().getExternalFilesDir(
                Environment.DIRECTORY_DOWNLOADS), mAttachment.getClientName());
            // Copies rather than moves, so the local file remains available for view and send.
            FileUtils.copyFile(attachment, downloadedFile);
            DownloadManager dm =
                (DownloadManager)getContext().getSystemService(Context.DOWNLOAD_SERVICE);

            // make the attachment mime type
            String type;
            try {
                type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                    mAttachment.getFileType().replace(".", "").toLowerCase());
            } catch (Exception e) {
                // This fallback applies when the lookup throws, and below when it finds no type.
                type = "application/octet-stream";
            }
            // getMimeTypeFromExtension returns null for unknown extensions, so both this and the
            // catch end with the generic binary type.
            if (type == null) type = "application/octet-stream";

            // add the completed download to the android official downloads section
            dm.addCompletedDownload(mAttachment.getClientName(), "Attachment from Lornebex #" +
                mAttachment.getTaskID(), true, type, downloadedFile
                .getPath(), downloadedFile.length(), true);
        } catch (Exception e) {
            // Errors are recorded in Crashlytics and shown to the user in a dialog instead of
            // propagating.
            FirebaseCrashlytics.getInstance().recordException(e);
            General.showErrorDialog(getContext(), e.toString(), null,
                getString(R.string.error_downloading_attachment), null);
        }
    }

    private void sendOrViewAttachment(String action) {
        try {
            File attachment = new File(mAttachment.getFilepath());

            // The temp folder under the cache directory must be covered by the provider's path
            // configuration, or getUriForFile throws and the catch below reports it.
            File cacheDir = new File(getContext().getCacheDir().getPath() + "/temp");
            File sendFile = resolveInDirectory(cacheDir, mAttachment.getClientName());
            FileUtils.copyFile(attachment, sendFile);

            Uri attachURI =
                FileProvider.getUriForFile(getContext(), "com.lornebex.android.fileprovider",
                    sendFile);

            if (attachURI != null) {
                Intent sendAtt = new Intent();
                sendAtt.setAction(action);
                String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                    mAttachment.getFileType().replace(".", "").toLowerCase());
                // Send puts the URI in EXTRA_STREAM and sets a type only when one is known; view
                // passes the URI as data with no type.
                if (action.equals(Intent.ACTION_SEND)) {
                    sendAtt.putExtra(Intent.EXTRA_STREAM, attachURI);
                    if (type != null) {
                        sendAtt.setType(type);
                    }
                } else if (action.equals(Intent.ACTION_VIEW)) {
                    sendAtt.setData(attachURI);
                }
                // Lets the chosen app read the content URI without any storage permission of its
                // own.
                sendAtt.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(Intent.createChooser(sendAtt, getString(R.string.choose_app_to_send_attachment)));
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            General.showErrorDialog(getContext(), e.toString(), null,
                getString(R.string.error_sending_attachment), null);
        }
    }

    // Builds the file for the given name and makes sure it stays inside the directory
    private static File resolveInDirectory(File directory, String name) throws IOException {
        File file = new File(directory, name);
        // A null directory falls back to the canonical path of the current working directory.
        String basePath = (directory != null ? directory : new File("")).getCanonicalPath();
        // The trailing separator stops a sibling passing the prefix test, e.g. base "/a/temp"
        // would otherwise accept "/a/temp2/x".
        if (!basePath.endsWith(File.separator)) {
            basePath += File.separator;
        }
        // Canonical paths resolve ".." and links, so a name like "../secret" lands outside the
        // base and is rejected; callers catch the IOException and show their error dialog.
        if (!file.getCanonicalPath().startsWith(basePath)) {
            throw new IOException("Invalid attachment file name: " + name);
        }
        return file;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
        @NonNull int[] grantResults) {
        switch (requestCode) {
            case WRITE_EXTERNAL_STORAGE_FOR_DOWNLOAD:
                // Only the first grant result decides whether the download is retried.
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    downloadAttachment();
                } else {
                    Toast.makeText(getContext(), R.string.download_attachment_failed_no_permission,
                        Toast.LENGTH_SHORT).show();
                }
                return;
            default:
                // Other request codes get the default fragment handling.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
