/*
 * Binds the song list to recycled row views, setting title and artist at once and artwork from a
 * per-adapter memory cache when present. A cache miss for a non-empty URL starts one worker thread
 * per bind that downloads, decodes and caches the bitmap, then posts it to the row's UI thread.
 * There the row's tag decides whether the row still wants that URL, so a row recycled for another
 * song ignores the late result.
 */
package com.melnetor.hd7b0be5;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

/**
 * Rows of the song history: title, artist and, when the song has an image URL, its artwork. The
 * artwork is fetched on a worker thread and kept in the memory cache.
 */
public class SongHistoryListAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private ArrayList<Song> songs;
    private MemoryCache cache = new MemoryCache();

    public SongHistoryListAdapter(Context context, ArrayList<Song> songs) {
        this.inflater = LayoutInflater.from(context);
        this.songs = songs;
    }

    @Override
    public int getCount() {
        return songs.size();
    }

    @Override
    public Object getItem(int position) {
        return songs.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions serve as ids, so an id names a song only until the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            // Passing the parent with attach false gives the row the parent's layout params while
            // leaving the attaching to the ListView.
            view = inflater.inflate(R.layout.song_history_item, parent, false);
        }
        Song song = songs.get(position);
        ((TextView) view.findViewById(R.id.title)).setText(song.title);
        ((TextView) view.findViewById(R.id.artist)).setText(song.artist);

        ImageView artwork = view.findViewById(R.id.artwork);
        // The tag names the URL the row waits for, so a recycled row ignores an older download.
        artwork.setTag(song.imageUrl);
        Bitmap cached = cache.get(song.imageUrl);
        // Set even when null, which clears artwork a recycled row still shows from its previous
        // song.
        artwork.setImageBitmap(cached);
        // An empty URL never downloads. A decode that gave null is cached as null and reads back
        // as a miss, so that URL is fetched again on every bind.
        if (!song.imageUrl.isEmpty() && cached == null) {
            loadArtwork(artwork, song.imageUrl);
        }
        return view;
    }

    private void loadArtwork(final ImageView artwork, final String url) {
        new Thread() {
            @Override
            public void run() {
                try {
                    InputStream input = new URL(url).openStream();
                    final Bitmap bitmap = BitmapFactory.decodeStream(input);
                    input.close();
                    // Cached before posting, so rows bound later find it even if this row was
                    // recycled meanwhile.
                    cache.put(url, bitmap);
                    artwork.post(new Runnable() {
                        @Override
                        public void run() {
                            // The tag is compared on the UI thread, where getView also sets it, so
                            // no bind can slip between check and set.
                            if (url.equals(artwork.getTag())) {
                                artwork.setImageBitmap(bitmap);
                            }
                        }
                    });
                } catch (Exception e) {
                    // A failed download leaves the row as getView set it; nothing retries until
                    // the row is bound again.
                    e.printStackTrace();
                }
            }
        }.start();
    }
}
