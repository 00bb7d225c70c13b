/*
 * Shows a list of MediaItem objects as RecyclerView rows and turns a tap on a row into a request
 * to play the linked video. The adapter keeps the caller's list by reference, and getItemCount and
 * onBindViewHolder read it directly, so items the owner adds appear once it calls
 * notifyDataSetChanged. Each row's click handler takes the video id from the link's v query
 * parameter and prefers an app that handles vnd.youtube URIs. If no such app exists, it falls back
 * to viewing the plain http or https link.
 */
package com.fenbera.w2u.activities.media;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.fenbera.w2u.R;
import com.fenbera.w2u.utils.AppLog;

import java.util.List;

public class MediaListAdapter extends RecyclerView.Adapter<MediaListAdapter.MyViewHolder> {

    private List<MediaItem> items;
    private static final String logTag = "MediaListAdapter";

    /**
     * The list is stored, not copied, and must not be null, since getItemCount calls size on it.
     */
    public MediaListAdapter(List<MediaItem> items) {
        this.items = items;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing false for attachToRoot lets RecyclerView attach the row itself, while the parent
        // still supplies layout params for list_item_media.
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_media, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        // item is final so the listener below captures the item bound at this position; a recycled
        // holder gets a new listener on each bind, replacing the previous one.
        final MediaItem item = items.get(position);
        holder.titleView.setText(item.getTitle());
        holder.descriptionView.setText(item.getDescription());
        holder.stampView.setText(item.getStamp());

        holder.rowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                try {
                    String youTubeURL = item.getLink();
                    if (youTubeURL == null) {
                        throw new IllegalArgumentException("YouTube URL should not be null");
                    }

                    Uri uri = Uri.parse(youTubeURL);
                    // For a link whose query is v=abc123 this gives abc123; with no v parameter it
                    // is null and the intent below targets vnd.youtube:null.
                    String itemVideoId = uri.getQueryParameter("v");

                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + itemVideoId));
                    PackageManager packageManager = v.getContext().getPackageManager();
                    // An empty result means no activity accepts the vnd.youtube URI as a default
                    // handler, which triggers the fallback below.
                    List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                    boolean isIntentSafe = activities.size() != 0;

                    // Fall back to opening the plain link when no YouTube app can handle it
                    if (!isIntentSafe) {
                        String scheme = uri.getScheme();
                        // Only http and https are opened in the fallback. Any other scheme, or
                        // none (getScheme returns null and equalsIgnoreCase then returns false),
                        // throws and is logged instead of starting an activity.
                        if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) {
                            throw new IllegalArgumentException("Unsupported link scheme: " + scheme);
                        }
                        intent = new Intent(Intent.ACTION_VIEW, uri);
                    }

                    v.getContext().startActivity(intent);
                } catch (Exception e) {
                    // Any failure, including ActivityNotFoundException from startActivity, is only
                    // logged, so a tap cannot throw out of the click handler.
                    AppLog.e(logTag, e.getMessage());
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Looks up the row's views once per inflated layout so each bind reuses them; rowView is the
     * click target for the whole row.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {

        TextView titleView, descriptionView, stampView;
        FrameLayout rowView;

        public MyViewHolder(View view) {
            super(view);
            titleView = view.findViewById(R.id.media_title);
            descriptionView = view.findViewById(R.id.media_description);
            stampView = view.findViewById(R.id.media_stamp);
            rowView = view.findViewById(R.id.media_row);
        }
    }
}
