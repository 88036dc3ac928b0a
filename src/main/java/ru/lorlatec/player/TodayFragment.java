/*
 * Loads today's schedule for a radio station page and drives a stream player from a play/pause
 * button and a stop button. Each resume rebuilds the list, reads button images and stream speed
 * from shared preferences and calls loadData, which checks the network and starts either
 * MoscowTimeLoader, which then starts TimeTableLoader, or TimeTableLoader directly. These tasks
 * fill moscowTime, moscowTimeDelta, currentTitle and the list rows that the fragment reads
 * afterwards. StreamPlayerController callbacks set isServiceStarted and isServicePaused, and the
 * play listener reads them to pick play, pause or resume. The controller is registered in onResume
 * and unregistered in onPause.
 */
package ru.lorlatec.player;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class TodayFragment extends Fragment implements OnStreamPlayerListener {
    private Context context;
    private StreamPlayerController playerController;

    private boolean isServiceStarted = false;
    private boolean isServicePaused = false;

    private ListView lv;
    private TextView tv;
    private ImageButton playButton;
    private ImageButton stopButton;
    private SharedPreferences preferences;
    private ConnectivityManager connMgr;

    private ArrayList<String> items;
    private ArrayAdapter<String> listAdapter;

    private Connection lorlatecConnection;
    private Connection timeServerConnection;
    private Document lorlatecDocument;
    private Document timeServerDocument;

    /**
     * Progress of the time lookup: 0 no lookup, 1 time connection prepared, 2 time loader started,
     * 3 time text read. loadData branches on 0, 1 and 2, and the background task drops it back to
     * 0 when fetching fails.
     */
    private int moscowTimeLoadState;
    private String moscowTime;
    /**
     * Local minutes of the day minus the server page's minutes; 0 means rows keep the page's own
     * times.
     */
    private int moscowTimeDelta = 0;
    private int playResId;
    private int pauseResId;
    private int stopResId;
    private String currentTitle;
    private String mainTitle;
    /**
     * Passed to StreamPlayerController.play when playback starts from the stopped state.
     */
    private int selectedStreamSpeed = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        checkReadPhoneStatePermission();
        View rootView = inflater.inflate(R.layout.fragment_today, container, false);
        lv = (ListView) rootView.findViewById(R.id.list_view);
        tv = (TextView) rootView.findViewById(R.id.text_view);
        playButton = (ImageButton) rootView.findViewById(R.id.button_play);
        playButton.setOnClickListener(playClickListener);
        stopButton = (ImageButton) rootView.findViewById(R.id.button_stop);
        stopButton.setOnClickListener(stopClickListener);
        // Stored for onResume, the loaders and the click listeners, which all run after the view
        // exists.
        context = getContext();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (connMgr == null) {
            connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        }
        // A new list and adapter on every resume, so rows from an earlier visit are dropped before
        // the new load fills them.
        items = new ArrayList<String>();
        listAdapter = new ArrayAdapter<String>(context, R.layout.list_item_large, items);
        lv.setAdapter(listAdapter);
        loadData();
        // Created once and reused; only registration is repeated per resume, matching the
        // unregister in onPause.
        if (playerController == null) {
            playerController = new StreamPlayerController(context, this);
        }
        playerController.register();
        // Flags and buttons start in the stopped state and stay there until a player callback
        // changes them; the broadcast below is the query sent to the stream service.
        isServiceStarted = false;
        isServicePaused = false;
        stopButton.setEnabled(false);
        playButton.setImageResource(playResId);
        playButton.setContentDescription(getString(R.string.button_play_text));
        Intent intent = new Intent("ru.lorlatec.player.is_stream_service_started");
        context.sendBroadcast(intent);
    }

    @Override
    public void onPause() {
        // Guarded because the controller is only created in onResume.
        if (playerController != null) {
            playerController.unregister();
        }
        super.onPause();
    }

    private void loadData() {
        // Button drawables default to the gray set and speed to Constants.DEFAULT_STREAM_SPEED
        // when the keys are absent.
        preferences = context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
        playResId = preferences.getInt("res_id_play", R.drawable.btn_play_gray);
        pauseResId = preferences.getInt("res_id_pause", R.drawable.btn_pause_gray);
        stopResId = preferences.getInt("res_id_stop", R.drawable.btn_stop_gray);
        selectedStreamSpeed = preferences.getInt("stream_speed", Constants.DEFAULT_STREAM_SPEED);
        playButton.setImageResource(playResId);
        stopButton.setImageResource(stopResId);
        // Reset on each load so the branches below start from "no time lookup".
        moscowTimeLoadState = 0;
        // With no active connected network only the no-internet message is shown and no task
        // starts.
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) {
            lorlatecConnection = Jsoup.connect("http://www.radio-station.example/").timeout(10000);
            if (lorlatecConnection == null) {
                showMessage(getString(R.string.server_lorlatec_unavailable));
            } else {
                timeServerConnection = Jsoup.connect("http://www.time100.ru").timeout(10000);
                if (timeServerConnection != null) {
                    moscowTimeLoadState = 1;
                }
                // When the time server answers, the timetable is not started here.
                // MoscowTimeLoader starts it once the time lookup ends, so rows can be shifted by a
                // fresh delta. State 2 skips the direct start below.
                if (moscowTimeLoadState == 1) {
                    Connection.Response response = timeServerConnection.response();
                    int code = response.statusCode();
                    // Any status below 300 counts as reachable; the time loader then takes over
                    // and the direct timetable start below is skipped.
                    if (code < 300) {
                        //success: the connection available
                        moscowTimeLoadState = 2;
                        MoscowTimeLoader moscowLoader = new MoscowTimeLoader();
                        moscowLoader.execute();
                    } else {
                        //error: server not accessible
                        moscowTimeLoadState = 0;
                    }
                }
                // Reached when the time connection was not made or answered with 300 or above; the
                // timetable then loads with whatever delta is already held.
                if (moscowTimeLoadState == 0) {
                    Connection.Response response = lorlatecConnection.response();
                    int code = response.statusCode();
                    if (code < 300) {
                        //success: the connection available
                        TimeTableLoader timeTableLoader = new TimeTableLoader();
                        timeTableLoader.execute();
                    } else {
                        //error: server not accessible
                        showMessage(getString(R.string.server_lorlatec_unavailable));
                    }
                }
            }
        } else {
            showMessage(getString(R.string.no_internet_connection));
        }
    }

    /**
     * Text and content description are set together and an announcement is sent, so screen readers
     * speak each status change.
     */
    private void showMessage(String msg) {
        tv.setText(msg);
        tv.setContentDescription(msg);
        tv.sendAccessibilityEvent(AccessibilityEvent.TYPE_ANNOUNCEMENT);
    }

    /**
     * Example: page time "14:05" and device time 16:30 give (16*60+30) - (14*60+5) = 990 - 845 =
     * 145 minutes. A null time or text without a colon gives 0. A leading zero is dropped before
     * parsing, so "05" becomes "5".
     */
    private void calculateMoscowTimeDelta() {
        if (moscowTime == null) {
            moscowTimeDelta = 0;
        } else {
            String[] hhmm = moscowTime.split(":");
            if (hhmm.length < 2) {
                moscowTimeDelta = 0;
            } else {
                String s0 = hhmm[0];
                String s1 = hhmm[1];
                if (s0.charAt(0) == '0') {
                    s0 = s0.substring(1);
                }
                if (s1.charAt(0) == '0') {
                    s1 = s1.substring(1);
                }
                int hh = Integer.parseInt(s0);
                int mm = Integer.parseInt(s1);

                Calendar calendar = Calendar.getInstance();
                int hours = calendar.get(Calendar.HOUR_OF_DAY);
                int minutes = calendar.get(Calendar.MINUTE);
                moscowTimeDelta = (hours * 60 + minutes) - (hh * 60 + mm);
            }
        }
    }

    /**
     * Shifts an "HH:MM" page time by moscowTimeDelta and wraps once around a 1440-minute day. With
     * delta 145, "23:30" gives 1410 + 145 = 1555, minus 1440 = 115, "01:55"; with delta -60,
     * "00:30" gives -30 + 1440 = 1410, "23:30". One wrap is enough because the delta lies between
     * -1439 and 1439. Text without a colon gives null.
     */
    private String calculateRegionTime(String moscowEventTime) {
        String s = null;
        final int minutesOfDay = 1440; //number of minutes per day
        String[] hhmm = moscowEventTime.split(":");
        if (hhmm.length < 2) {
            s = null;
        } else {
            String s0 = hhmm[0];
            String s1 = hhmm[1];
            if (s0.charAt(0) == '0') {
                s0 = s0.substring(1);
            }
            if (s1.charAt(0) == '0') {
                s1 = s1.substring(1);
            }
            int hh = Integer.parseInt(s0);
            int mm = Integer.parseInt(s1);
            int regionTime = (hh * 60 + mm) + moscowTimeDelta;
            if (regionTime < 0) {
                regionTime += minutesOfDay;
            }
            if (regionTime >= minutesOfDay) {
                regionTime -= minutesOfDay;
            }
            int hours = regionTime / 60; //whole part
            int minutes = regionTime % 60; //reminder
            // Hours and minutes are zero-padded to two digits, so the result is always five
            // characters such as "01:05".
            StringBuilder sb = new StringBuilder(5);
            if (hours < 10) {
                sb.append("0");
            }
            sb.append(String.valueOf(hours));
            sb.append(":");
            if (minutes < 10) {
                sb.append("0");
            }
            sb.append(String.valueOf(minutes));
            s = sb.toString();
        }
        return s;
    }

    @Override
    public void onPlayerStarted(StreamPlayerData data) {
        isServiceStarted = true;
        isServicePaused = false;
        // Only the "type_stream" type updates the buttons here; any other type opens
        // ChannelReaderActivity with the player data as the intent.
        if (data.getStreamType() != null && data.getStreamType().equals("type_stream")) {
            stopButton.setEnabled(true);
            playButton.setImageResource(pauseResId);
            playButton.setContentDescription(getString(R.string.button_pause_text));
        } else {
            Intent intent = data.dataToIntent(context, ChannelReaderActivity.class);
            startActivity(intent);
        }
    }

    @Override
    public void onPlayerPaused(StreamPlayerData data) {
        isServiceStarted = true;
        isServicePaused = true;
        // Paused shows the play image, so the next tap resumes through the paused branch of the
        // play listener.
        if (data.getStreamType() != null && data.getStreamType().equals("type_stream")) {
            stopButton.setEnabled(true);
            playButton.setImageResource(playResId);
            playButton.setContentDescription(getString(R.string.button_play_text));
        } else {
            Intent intent = data.dataToIntent(context, ChannelReaderActivity.class);
            startActivity(intent);
        }
    }

    @Override
    public void onPlayerClosing() {
        // Closing returns to the stopped state: stop disabled and the play image shown.
        isServiceStarted = false;
        isServicePaused = false;
        stopButton.setEnabled(false);
        playButton.setImageResource(playResId);
        playButton.setContentDescription(getString(R.string.button_play_text));
    }

    /**
     * Fetches the time page in the background and returns the text of the first div with class
     * "time", or null when it is absent or fetching fails.
     */
    private class MoscowTimeLoader extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... args) {
            String s = null;
            try {
                timeServerDocument = timeServerConnection.get();
                Element timeDiv = timeServerDocument.select("div.time").first();
                if (timeDiv == null) {
                    return s;
                }
                s = timeDiv.text();
            } catch (Exception e) {
                moscowTimeLoadState = 0;
            }
            return s;
        }

        @Override
        protected void onPreExecute() {
            showMessage(getString(R.string.loading_data));
        }

        @Override
        protected void onPostExecute(String result) {
            moscowTime = null;
            if (result != null && !result.equals("")) {
                // Keeps the first five characters, the HH:MM part, before the delta is calculated.
                moscowTime = result.substring(0, 5);
                moscowTimeLoadState = 3;
                calculateMoscowTimeDelta();
            }
            // The timetable loads after the time text or without it, as with no time source. The
            // delta and moscowTime are set first, and the row filter and conversion read them.
            TimeTableLoader timeTableLoader = new TimeTableLoader();
            timeTableLoader.execute();
        }
    }

    /**
     * Reads the station page: schedule rows come from the first table inside the element with id
     * "shd", and the now-playing title from the second cell of the first row of the table in
     * td.block_main.
     */
    private class TimeTableLoader extends AsyncTask<Void, Void, String> {
        // Rows are gathered here and handed to the list on the main thread.
        private final ArrayList<String> rows = new ArrayList<String>();

        @Override
        protected String doInBackground(Void... args) {
            String regionTime = null;
            try {
                lorlatecDocument = lorlatecConnection.get();
                Element timeTableDiv = lorlatecDocument.getElementById("shd");
                Elements tables = timeTableDiv.getElementsByTag("table");
                Element timeTable = tables.first();
                Elements tableRows = timeTable.getElementsByTag("tr");
                int size = tableRows.size();
                //<td class="block_main">
                Element blockMain = lorlatecDocument.select("td.block_main").first();
                Element innerTable = blockMain.getElementsByTag("table").first();
                Element firstRow = innerTable.getElementsByTag("tr").first();
                Element nowPlaying = firstRow.getElementsByTag("td").get(1);
                currentTitle = nowPlaying.text();
                // Empty when no time was read, so every row with a non-empty time cell passes the
                // filter below.
                String currentTime = "";
                if (moscowTime == null) {
                    currentTime = "";
                } else {
                    currentTime = moscowTime;
                }
                for (int i = 0; i < size; i++) {
                    Element tableRow = tableRows.get(i);
                    Elements cells = tableRow.getElementsByTag("td");
                    String item = tableRow.text();
                    // The first cell is the time and the second the title; a row with fewer than
                    // two cells throws, and the catch turns the whole load into the unavailable
                    // message.
                    String time = cells.get(0).text().trim(); //24-hours time
                    String programTitle = cells.get(1).text().trim(); //Title

                    // Calculate the user region time.
                    // If the user time and the Server Moscow Time are discrepant,
                    // then the timetable show the user time only.
                    if (moscowTimeDelta != 0) {
                        regionTime = calculateRegionTime(time);
                    }
                    // The row text is replaced by converted time and title only when a delta
                    // exists and conversion succeeded; otherwise the row's full text is used.
                    if (programTitle != null && regionTime != null && moscowTimeDelta != 0) {
                        item = regionTime + " " + programTitle;
                    }
                    // String comparison of zero-padded "HH:MM" values: with currentTime "14:05", a
                    // row at "15:00" is kept and one at "13:30" dropped. The page time is
                    // compared, not the converted one.
                    if (time.compareTo(currentTime) > 0) {
                        rows.add(item);
                    }
                }
            } catch (Exception e) {
                // Returning this exact string is how onPostExecute tells a failed load apart.
                return getString(R.string.server_lorlatec_unavailable);
            }
            // The page title serves as the success result; an empty title leads to the
            // no-timetable message.
            mainTitle = lorlatecDocument.title();
            return mainTitle;
        }

        @Override
        protected void onPreExecute() {
            showMessage(getString(R.string.loading_data));
            // Cleared before the background run so a title from an earlier load is not reused.
            currentTitle = null;
        }

        @Override
        protected void onPostExecute(String result) {
            // A page it cannot read gives the server-unavailable message. Any other non-empty
            // result shows the now-playing line and puts this load's rows in place of the list's,
            // so loads that overlap after quick resumes list each row once.
            if (getString(R.string.server_lorlatec_unavailable).equals(result)) {
                showMessage(result);
            } else if (result != null && !result.equals("")) {
                String now = getString(R.string.in_air_is) + " " + currentTitle;
                showMessage(now);
                items.clear();
                // Rows replace the list's contents on the main thread, where the adapter may be
                // touched.
                items.addAll(rows);
                listAdapter.notifyDataSetChanged();
            } else {
                showMessage(getString(R.string.no_time_table));
            }
        }
    }

    /**
     * Asks for phone-state permission when it is denied, with request code 12; the result handler
     * below only passes the answer on to the superclass.
     */
    private void checkReadPhoneStatePermission() {
        if(ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.READ_PHONE_STATE)== PackageManager.PERMISSION_DENIED) {
            try {
                ActivityCompat.requestPermissions(getActivity(), new String[]{android.Manifest.permission.READ_PHONE_STATE}, 12);
            } catch(Exception ex) {
                Toast.makeText(context, ex.toString(), Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    View.OnClickListener playClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            // Play needs a connected network. Stopped: show a wait toast and play at the saved
            // speed; playing: pause; paused: resume with start.
            NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isConnected()) {
                if (!isServiceStarted) {
                    Toast.makeText(context, getString(R.string.please_wait), Toast.LENGTH_LONG).show();
                    playerController.play(selectedStreamSpeed);
                } else if (isServiceStarted && !isServicePaused) {
                    //pause the player
                    playerController.pause();
                } else if (isServiceStarted && isServicePaused) {
                    playerController.start();
                }
            } else {
                showMessage(getString(R.string.no_internet_connection));
            }
        }
    };

    View.OnClickListener stopClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            // Buttons are not changed here; they change only when a player callback arrives.
            playerController.stop();
        }
    };
}
