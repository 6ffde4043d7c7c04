/*
 * Shows a paged list of tours fetched from a web service. onActivityCreated sets up the action bar
 * and a list holding a header row and a loading row. loadPage starts a background thread that
 * requests the next page, parses the reply into list items and posts them to the main thread.
 * There the loading row is swapped for the new rows and re-added while more pages remain. A done
 * flag and a page counter shared between threads each have their own lock, and the loading flag
 * prevents starting a second request while one runs.
 */
package com.fg.iloveny.Collection;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.fg.iloveny.MainActivity;
import com.fg.iloveny.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Фрагмент для списка доступных аудио-туров
 */
public class MainFragment extends Fragment {

    public static final String FRAGMENT_TAG = "Collection.MainFragment";

    private FrameLayout rootLayout;
    /**
     * Set once the service returns a short page, no listing, or an error, and also when no
     * activity is available; after that loadPage does nothing.
     */
    private boolean _done = false;
    private final Object doneLocker = new Object();
    private boolean getDone() {
        synchronized (doneLocker) {
            return _done;
        }
    }
    private void setDone(boolean value) {
        synchronized (doneLocker) {
            _done = value;
        }
    }
    /**
     * Set in loadPage and cleared in the main-thread handler once results arrive, so a loadPage
     * call while a request is running is ignored.
     */
    private boolean loading = false;
    /**
     * One-based page number sent with each request; it advances by one after every reply that
     * contains a listing.
     */
    private int _page = 1;
    private final Object pageLocker = new Object();
    private int getPage() {
        synchronized (pageLocker) {
            return _page;
        }
    }
    private void pageAddSafely(int value) {
        synchronized (pageLocker) {
            _page += value;
        }
    }
    /**
     * Page size sent as perpage; a reply with fewer rows than this marks the end of the list.
     */
    private final int limit = 10;

    private MainListAdapter adapter = null;

    /**
     * The header row, whose text is replaced by the service description taken from the first page.
     */
    private MainListItem topItem = null;
    /**
     * The row kept at the end of the list while more pages may follow.
     */
    private MainListItem loadingItem = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        rootLayout = (FrameLayout)inflater.inflate(R.layout.fragment_collection_main, container, false);
        return rootLayout;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        final MainActivity activity = (MainActivity)getActivity();
        if (activity != null) {
            activity.actionBarSetTitleImage(R.drawable.action_bar_image_main);
            activity.actionBarShowButtons(false, false, false, false, false);
            activity.actionBarShowMenuBlack();
            activity.findViewById(R.id.action_bar_dummy_end).setVisibility(View.VISIBLE);
            activity.actionBarBackground(R.color.white);
            activity.actionBarShowDelimiter();

            //Адаптер списка и список
            List<MainListItem> entries = new ArrayList<>();

            // The list starts with the header row followed by the loading row; tour rows are
            // appended after the header as pages arrive.
            topItem = new MainListItem(1, getString(R.string.Audio_Tours), null);
            entries.add(topItem);

            loadingItem = new MainListItem(3);
            entries.add(loadingItem);

            final ListView list = (ListView)rootLayout.findViewById(R.id.main_list);
            adapter = new MainListAdapter(activity, entries, R.layout.collection_main_list_item);
            list.setAdapter(adapter);
        }

        //Отметка о заходе на страницу
        if (activity != null && activity.checkForNetwork()) {
            activity.sendScreenView("Audio Tours Main View", null, "Audio Tours Main View");
        }
    }

    /**
     * Инициирует загрузку информации о следующей странице
     */
    public void loadPage() {
        // No request starts once done or while one is running; without an activity nothing starts
        // and loading stays false.
        if (!getDone() && !loading) {
            MainActivity activity = (MainActivity)getActivity();
            if (activity != null) {
                loading = true;
                // The location comes from stored preferences and is read on the calling thread
                // before the worker starts.
                String latitude = activity.loadFromPreferencesString("PREFERENCES_LOCATION_LAT");
                String longitude = activity.loadFromPreferencesString("PREFERENCES_LOCATION_LONG");
                new Thread(new LoadPageRunnable(latitude, longitude)).start();
            }
        }
    }

    /**
     * Runnable класс для получения списка аудио-туров
     */
    private class LoadPageRunnable implements Runnable {

        private String latitude;
        private String longitude;

        /**
         * Обработчик в UI-потоке
         */
        private Handler uiHandler;

        LoadPageRunnable(String latitude, String longitude) {
            this.latitude = latitude;
            this.longitude = longitude;

            //Обработчик для сообщений в главный поток
            uiHandler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message inputMessage) {
                    super.handleMessage(inputMessage);

                    Task task = (Task)inputMessage.obj;

                    if (adapter != null) {
                        if (task.description != null && topItem != null) {
                            topItem.text = task.description;
                            adapter.notifyDataSetChanged();
                        }

                        // The loading row is removed before new rows are appended and added back
                        // only while more pages may follow, so it trails the list until done, then
                        // disappears.
                        adapter.remove(loadingItem);
                        if (task.items != null) {
                            adapter.addAll(task.items);
                        }
                        if (!getDone() && loadingItem != null) {
                            adapter.add(loadingItem);
                        }
                    }

                    // Cleared even when the adapter is gone, so a later loadPage can still start.
                    loading = false;
                }
            };
        }

        @Override
        public void run() {
            // The network request and parsing run on this worker thread at background priority.
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

            final MainActivity activity = (MainActivity) getActivity();
            String description = null;
            List<MainListItem> listItems = null;

            if (activity != null) {
                // Latitude and longitude are inserted as stored strings, and a null one becomes
                // the text "null"; for page 2 the query ends "&page=2&perpage=10&collection=1".
                String params = "listing/adventures?lat=" + latitude + "&long=" + longitude + "&page=" + getPage() + "&perpage=" + limit + "&collection=1";
                JSONObject data = activity.performRequestToWebserviceOnThread(params, true);

                try {
                    // The description is taken only from the first page and only when info.text is
                    // non-empty; an error there is logged without stopping the listing.
                    if (getPage() == 1 && data.has("info")) {
                        try {
                            JSONObject descriptionData = data.getJSONObject("info");
                            description = (descriptionData.has("text") && !descriptionData.getString("text").isEmpty())
                                    ? descriptionData.getString("text")
                                    : null;
                        }
                        catch (Exception exc) {
                            Log.e("iloveny", Log.getStackTraceString(exc));
                        }
                    }

                    if (data.has("listing")) {
                        JSONArray listing = data.getJSONArray("listing");
                        if (listing.length() > 0) {
                            listItems = new ArrayList<>();

                            // Each entry has its own try, so a bad entry is skipped while the rest
                            // are kept.
                            for (int i = 0; i < listing.length(); i++) {
                                try {
                                    JSONObject item = listing.getJSONObject(i);
                                    listItems.add(new MainListItem(2, item));
                                }
                                catch (Exception exc) {
                                    Log.e("iloveny", Log.getStackTraceString(exc));
                                }
                            }
                        }

                        // A short page ends paging: with limit 10, a reply of 7 rows sets done,
                        // while 10 rows allow another request; the page number advances either
                        // way.
                        if (listing.length() < limit) {
                            setDone(true);
                        }

                        pageAddSafely(1);
                    }
                    else {
                        // A reply without "listing" is treated as the end of the list; any
                        // exception, including a null reply, marks it done in the catch below.
                        setDone(true);
                    }
                }
                catch (Exception exc) {
                    Log.e("iloveny", Log.getStackTraceString(exc));
                    setDone(true);
                }
            }
            else {
                setDone(true);
            }

            // A message is posted on every path, even without an activity or after an error, so
            // the handler always clears loading and updates the loading row.
            final Message message = new Message();
            message.obj = new Task(description, listItems);
            uiHandler.sendMessage(message);
        }

        /**
         * Carries the parsed result to the UI handler; either field may be null when nothing was
         * found.
         */
        private class Task {
            String description;
            List<MainListItem> items;

            Task(String description, List<MainListItem> items) {
                this.description = description;
                this.items = items;
            }
        }
    }
}
