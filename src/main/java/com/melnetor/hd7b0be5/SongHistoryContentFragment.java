/*
 * Shows recently played tracks in a ListView. onCreateView binds the adapter to the songs list,
 * and every onResume fetches "History" again on a background thread. The adapter holds the same
 * list object, so a refresh changes that list in place on the UI thread and then calls
 * notifyDataSetChanged.
 */
package com.melnetor.hd7b0be5;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SongHistoryContentFragment extends Fragment {

    SongHistoryListAdapter songHistoryListAdapter;
    /**
     * The adapter keeps this exact reference. The list must be changed in place, and only on the
     * UI thread, never reassigned.
     */
    ArrayList<Song> songs = new ArrayList<>();
    View view;
    /**
     * This is stored in onAttach so the background fetch can post its result through
     * runOnUiThread.
     */
    Activity activity;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            activity = (Activity) context;
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.song_history, container, false);

        initListView();

        return view;
    }

    @Override
    public void onResume() {
        Log.d("RESUMING", "RESUMING");
        // Runs on every resume, including the first showing, so the list is fetched again each
        // time the fragment comes back.
        getHistory();
        super.onResume();
    }

    private void initListView() {
        songHistoryListAdapter = new SongHistoryListAdapter(view.getContext(), songs);

        ListView lvMain = view.findViewById(R.id.lvMain);
        lvMain.setAdapter(songHistoryListAdapter);
    }

    /**
     * Runs on a new thread. The list is filled apart and handed to the adapter on the UI thread. A
     * null response or a JSON error leaves the previous list.
     */
    private void getHistory() {
        Thread t = new Thread() {
            public void run() {
                JSONObject jsonObject = APIManager.getDataFromServer("History");
                ConfigSingleton config = ConfigSingleton.getInstance();

                if (jsonObject != null) {
                    try {
                        JSONArray array = jsonObject.getJSONArray("tracks");
                        final ArrayList<Song> fetched = new ArrayList<>();

                        for (int i = 0; i < array.length(); i++) {
                            JSONObject obj = array.getJSONObject(i);
                            String artist = "";
                            String title = "";

                            // The title is split by the same "Artist - Title" rule as the player's
                            // poller. "A - B" gives artist A and title B, and a title with no " -
                            // " is kept whole with an empty artist.
                            if (obj.getString("title").contains(" - ")) {
                                String[] parts = obj.getString("title").split(" - ");
                                if (parts.length == 0) {
                                    title = "";
                                } else if (parts.length == 1) {
                                    title = parts[0];
                                } else {
                                    title = parts[1];
                                    artist = parts[0];
                                }
                            } else {
                                title = obj.getString("title");
                            }


                            // artwork_url is read only for a live stream. One track missing it
                            // throws JSONException and drops the whole batch.
                            if (config.getLive()) {
                                // bigImageUrl and time are always empty strings here.
                                fetched.add(new Song(title, artist, obj.getString("artwork_url"), "", ""));
                            } else {
                                fetched.add(new Song(title, artist, "", "", ""));
                            }
                        }

                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                songs.clear();
                                songs.addAll(fetched);
                                songHistoryListAdapter.notifyDataSetChanged();
                            }
                        });


                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        };

        t.start();

    }
}
