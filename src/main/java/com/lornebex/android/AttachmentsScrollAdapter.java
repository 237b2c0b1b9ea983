/*
 * Shows each attachment in the list as a thumbnail, a progress spinner or its client file name,
 * and opens AttachmentsActivity when a row is tapped. onBindViewHolder hands the attachment at a
 * position to AttachmentHolder.bindAttachment, which picks one of the three states and stores the
 * attachment in the row's tag. onClick later reads that tag to get the task ID and sends it to
 * AttachmentsActivity, along with the tapped position as the starting page. A row therefore has to
 * be bound before its click can be handled.
 */
package com.lornebex.android;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lornebex.android.Model.Attachment;

import java.util.ArrayList;

/**
 * {@link RecyclerView.Adapter} that shows the card attachments as thumbnails or file names and opens the
 * attachment slide show when an item is clicked.
 */
class AttachmentsScrollAdapter extends RecyclerView.Adapter<AttachmentsScrollAdapter.AttachmentHolder> {

    /**
     * This is the caller's list, held by reference and not copied, so changes made elsewhere
     * appear in rows only after the adapter is notified.
     */
    private ArrayList<Attachment> mAttachmentsList;

    AttachmentsScrollAdapter(ArrayList<Attachment> attachments) {
        mAttachmentsList = attachments;
    }

    @Override
    public AttachmentHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.attachment_item, parent, false);

        return new AttachmentHolder(itemView);
    }

    @Override
    public void onBindViewHolder(AttachmentHolder holder, int position) {
        // Bind attachment to resulting view
        Attachment attachment = mAttachmentsList.get(position);
        holder.bindAttachment(attachment);
    }

    @Override
    public int getItemCount() {
        return mAttachmentsList.size();
    }

    static class AttachmentHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        View mRootView;
        View mBackground;
        ImageView mThumbnailView;
        ProgressBar mProgressBar;
        TextView mFilenameView;

        /**
         * Child views are looked up once per inflated row, so each rebind only changes their
         * content and visibility.
         */
        AttachmentHolder(View itemView) {
            super(itemView);

            mRootView = itemView;
            mBackground = itemView.findViewById(R.id.attachmentItemBackgroundView);
            mThumbnailView = itemView.findViewById(R.id.attachmentItemImageView);
            mFilenameView = itemView.findViewById(R.id.attachmentItemTextView);
            mProgressBar = itemView.findViewById(R.id.attachmentItemProgressBar);

            // Open attachment slide show if user clicks on item
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {

            // Launch attachment slide show
            Context context = view.getContext();
            Intent intent = new Intent(context, AttachmentsActivity.class);
            // The position becomes the starting page in AttachmentsActivity, which indexes its own
            // list loaded from the database, so both lists need the same order for the tapped
            // attachment to open.
            int position = getAdapterPosition();
            // The tag is the attachment stored by bindAttachment the last time this row was bound.
            Attachment attachment = (Attachment) view.getTag();
            intent.putExtra(AttachmentsActivity.EXTRA_KEY_POSITION, position);
            // This key is the same literal that AttachmentsActivity.onCreate reads, and that read
            // falls back to 0 when the extra is missing.
            intent.putExtra("EXTRA_KEY_TASK_ID", attachment.getTaskID());
            context.startActivity(intent);
        }

        void bindAttachment(Attachment attachment) {

            // An attachment with a thumbnail shows the image once the bitmap exists and a spinner
            // until then; an attachment without one shows its client name instead.
            if (attachment.isThumbnailAvailable()) {

                // Image thumbnail present
                Bitmap thumbnail = attachment.getThumbnail();
                if (thumbnail != null) {

                    // Display thumbnail
                    mThumbnailView.setImageBitmap(thumbnail);
                    mThumbnailView.setVisibility(View.VISIBLE);
                    mFilenameView.setVisibility(View.INVISIBLE);
                    mProgressBar.setVisibility(View.INVISIBLE);

                } else {
                    // Show progress while the thumbnail is not yet available
                    mThumbnailView.setVisibility(View.INVISIBLE);
                    mFilenameView.setVisibility(View.INVISIBLE);
                    mProgressBar.setVisibility(View.VISIBLE);
                }
            } else {
                // Display attachment file name
                mThumbnailView.setVisibility(View.INVISIBLE);
                mFilenameView.setText(attachment.getClientName());
                mFilenameView.setVisibility(View.VISIBLE);
                mProgressBar.setVisibility(View.INVISIBLE);
            }
            // The tag is set after every branch, so onClick has the attachment whichever of the
            // three states was shown.
            mRootView.setTag(attachment);
        }
    }
}
