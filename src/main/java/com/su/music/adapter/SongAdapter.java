/*
 * Binds a list of Song objects to rows of R.layout.item_song: each row shows its 1-based position,
 * the name, the artist and a cover that Glide loads from Song.pic. Click and long-click handlers
 * are attached once, when a holder is created. At event time they read the holder's current
 * adapter position and pass that song and position to whichever listener is set. The adapter keeps
 * the caller's list itself, so the caller must notify the adapter after changing that list.
 */
package com.su.music.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.su.music.R;
import com.su.music.model.Song;

import java.util.List;

public class SongAdapter extends RecyclerView.Adapter<SongAdapter.ViewHolder> {

    public interface OnSongClickListener {
        void onSongClick(Song song, int position);
    }

    public interface OnSongLongClickListener {
        void onSongLongClick(Song song, int position);
    }

    private final List<Song> songs;
    private OnSongClickListener clickListener;
    private OnSongLongClickListener longClickListener;

    public SongAdapter(List<Song> songs) {
        this.songs = songs;
    }

    public SongAdapter(List<Song> songs, Context context) {
        this(songs);
    }

    /**
     * Sets the same field as setOnSongClickListener, so whichever of the two is called last
     * decides the click listener.
     */
    public void setOnItemClickListener(OnSongClickListener listener) {
        clickListener = listener;
    }

    public void setOnSongClickListener(OnSongClickListener listener) {
        clickListener = listener;
    }

    public void setOnSongLongClickListener(OnSongLongClickListener listener) {
        longClickListener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_song, parent, false);
        ViewHolder holder = new ViewHolder(view);
        // The position is read when the click happens, not when the holder is made, so the handler
        // stays right after the holder is rebound to another row. NO_POSITION, as while a row is
        // being removed, is ignored, so songs.get is never called with -1.
        view.setOnClickListener(v -> {
            int pos = holder.getAdapterPosition();
            if (clickListener != null && pos != RecyclerView.NO_POSITION) {
                clickListener.onSongClick(songs.get(pos), pos);
            }
        });
        view.setOnLongClickListener(v -> {
            int pos = holder.getAdapterPosition();
            // Returning false when no listener is set or the row has no position leaves the long
            // press unconsumed; true marks it handled.
            if (longClickListener == null || pos == RecyclerView.NO_POSITION) return false;
            longClickListener.onSongLongClick(songs.get(pos), pos);
            return true;
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Song song = songs.get(position);
        // The index is shown 1-based: position 0 displays "1", position 9 displays "10".
        holder.tvIndex.setText(String.valueOf(position + 1));
        holder.tvName.setText(song.name);
        holder.tvArtist.setText(song.artist);
        // A null or empty pic takes the else branch instead of asking Glide to load nothing.
        if (song.pic != null && !song.pic.isEmpty()) {
            Glide.with(holder.ivCover).load(song.pic)
                    .placeholder(R.drawable.ic_notification_music)
                    .into(holder.ivCover);
        } else {
            // Clearing cancels any request still pending from the song this recycled holder showed
            // before, so a late image cannot replace the placeholder.
            Glide.with(holder.ivCover).clear(holder.ivCover);
            holder.ivCover.setImageResource(R.drawable.ic_notification_music);
        }
    }

    @Override
    public int getItemCount() {
        return songs.size();
    }

    /**
     * Looks up the four row views once per inflated row, so binding never searches the view tree
     * again.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView tvIndex, tvName, tvArtist;
        final ImageView ivCover;

        ViewHolder(View itemView) {
            super(itemView);
            tvIndex = itemView.findViewById(R.id.tvIndex);
            ivCover = itemView.findViewById(R.id.ivCover);
            tvName = itemView.findViewById(R.id.tvName);
            tvArtist = itemView.findViewById(R.id.tvArtist);
        }
    }
}
