/*
 * Plays an audio stream in a foreground service. The stream URL and metadata come from the intent
 * that starts the service, and the app controls it through broadcasts. onStartCommand registers
 * one receiver for control actions and connectivity changes; when a network is present it also
 * takes a wake lock and a call-state listener, then starts the player. On API 21 and later the
 * player prepares asynchronously under a 33-second connect timer; on older versions a blocking
 * create runs after a one-second delay. The player sits in a static field used by the receiver,
 * the call listener, the timers and onDestroy, and status changes go out as broadcasts that echo
 * the stream extras.
 */
package ru.lorlatec.player;

import android.Manifest;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.content.ContextCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.widget.Toast;

public class StreamPlayerService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener  {
    private ActionReceiver actionReceiver;
    private IntentFilter actionFilter;
    /**
     * Static, so all instances of the service class share one player; it is null before the first
     * start attempt and after onDestroy.
     */
    private static MediaPlayer mp;
    private boolean shouldBeClosed = true; // Если источник перестает транслировать звук, это сигнал, что пора выключаться
    private boolean wasDisconnected = false; // Запоминает состояние отключения от сети, чтобы при появлении сети включить звук
    private ConnectivityManager connMgr;
    private String streamUrl;
    private String streamType;
    private int streamIndex;
    private String rssChannelUrl;
    private String streamTitle;
    private TelephonyManager telephonyManager; // Listening incoming call
    private PhoneCallListener phoneCallListener;
    private Context context;
    private PowerManager.WakeLock wakeLock;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

    @Override
    public void onCreate() {
        super.onCreate();
        this.context = this;
    }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);

        // The receiver is registered once per service instance, and repeated start commands reuse
        // it; onDestroy unregisters it and clears the field.
        if(actionReceiver == null) {
            this.actionFilter = new IntentFilter();
            this.actionFilter.addAction("ru.lorlatec.player.is_stream_service_started");
            this.actionFilter.addAction("ru.lorlatec.player.stop_stream_service");
            this.actionFilter.addAction("ru.lorlatec.player.pause_stream_service");
            this.actionFilter.addAction("ru.lorlatec.player.start_stream_service");
            this.actionFilter.addAction("ru.lorlatec.player.seek_back");
            this.actionFilter.addAction("ru.lorlatec.player.seek_forward");
            this.actionFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

            this.actionReceiver = new ActionReceiver();
            this.registerReceiver(this.actionReceiver, this.actionFilter);
        }

        // Without a connected active network no stream is attempted and the service stops itself,
        // though startForeground below still runs in this call.
        this.connMgr = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkinfo = this.connMgr.getActiveNetworkInfo();

        if (networkinfo != null && networkinfo.isConnected()) {
            // Wake Lock prevents sleep
            final PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
            // Held only when a network was present at start, once per service; released in onDestroy.
            if (this.wakeLock == null) {
                this.wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ru.lorlatec.player");
                this.wakeLock.acquire();
            }

            // Telephone listener
            int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE);
            // Without READ_PHONE_STATE no listener is registered, so calls do not pause playback.
            if(permissionCheck == PackageManager.PERMISSION_GRANTED && this.phoneCallListener == null) {
                this.phoneCallListener = new PhoneCallListener();
                this.telephonyManager = ((TelephonyManager) this.getSystemService(TELEPHONY_SERVICE));
                this.telephonyManager.listen(phoneCallListener, android.telephony.PhoneStateListener.LISTEN_CALL_STATE);
            }

            // Each start command overwrites these fields, so a new intent switches the stream;
            // stream_index is -1 when the extra is absent.
            this.streamUrl = intent.getStringExtra("stream_url");
            this.streamType = intent.getStringExtra("stream_type");
            this.streamTitle = intent.getStringExtra("stream_title");
            this.streamIndex = intent.getIntExtra("stream_index", -1);
            this.rssChannelUrl = intent.getStringExtra("rss_channel_url");

            // On API 21 and later, success is confirmed as soon as prepareAsync is issued, before
            // any audio plays. Older versions wait for delayedStartCountDownTimer, which confirms
            // or stops in its onFinish.
            if(android.os.Build.VERSION.SDK_INT > 20) {
                if (this.startMediaPlayerAsync()) {
                    this.sendConfirmation("ru.lorlatec.player.stream_service_has_been_started");
                } else {
                    this.stopSelf();
                }
            } else {
                this.delayedStartCountDownTimer.start();
            }
        } else {
            this.stopSelf();
        }

        // Runs on every start command, including the no-network path, so the notification shows
        // the latest streamTitle.
        startForeground(579163, createServiceNotification());
		// Not restarted by the system: a restart would come without the intent that names the stream.
		return START_NOT_STICKY;
	}

    @Override
    public void onDestroy() {
        // Sent first, while the stream fields still hold their values, so listeners can tell which
        // stream is closing.
        this.sendConfirmation("ru.lorlatec.player.stream_service_is_closing");
        if (this.actionReceiver != null) {
            this.unregisterReceiver(this.actionReceiver);
        }
        this.actionReceiver = null;

        if (this.mp != null) {
            this.mp.release();
            this.mp = null;
        }

        if(wakeLock != null) {
            this.wakeLock.release();
        }
        if (this.phoneCallListener != null) {
            this.telephonyManager.listen(this.phoneCallListener, PhoneStateListener.LISTEN_NONE);
        }
        // Both timers are cancelled so that a pending onFinish cannot call stopSelf or start a
        // player after destruction.
        this.connectCountDownTimer.cancel();
        this.delayedStartCountDownTimer.cancel();

        this.stopForeground(true);
        super.onDestroy();
    }

    /**
     * Reads the live network state on each call; connMgr is set in onStartCommand, so this must
     * not run before it.
     */
    private boolean isConnected() {
        boolean isConnected = false;
        NetworkInfo networkinfo = this.connMgr.getActiveNetworkInfo();
        if (networkinfo != null && networkinfo.isConnected()) {
            isConnected = true;
        }
        return isConnected;
    }

    MediaPlayer.OnCompletionListener onCompletionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
            if(shouldBeClosed) {
                stopSelf();
            }
        }
    };

    /**
     * Replaces any existing player and begins an asynchronous prepare. True means only that the
     * prepare was issued, not that audio is playing, and a null or empty URL returns false without
     * touching the player. Playback starts in onPrepared; if that has not happened when the
     * connect timer ends, the timer stops the service.
     */
    private boolean startMediaPlayerAsync() {
        boolean status = false;
        try {
            if (this.streamUrl != null && !this.streamUrl.isEmpty()) {
                if (this.mp != null) {
                    this.mp.release();
                }
                this.mp = null;
                // status is set before the calls that may throw, and any exception turns it back
                // to false in the catch.
                status = true;
                this.mp = new MediaPlayer();
                this.mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
                this.mp.setOnPreparedListener(this);
                this.mp.setOnCompletionListener(this);
                this.mp.setDataSource(this, Uri.parse(this.streamUrl));

                // Started before prepareAsync so the timeout covers the whole prepare.
                this.connectCountDownTimer.start();

                this.mp.prepareAsync(); // prepare async to not block main thread
            }
        } catch (Exception ex) {
            status = false;
            String toastText = R.string.stream_read_error + ": " + ex.toString();
            Toast.makeText(this.context, toastText, Toast.LENGTH_LONG).show();
        }

        return status;
    }

    /**
     * Blocking variant for API 20 and below: MediaPlayer.create prepares on the calling thread and
     * returns null on failure, which is reported as false. A toast is shown only when an exception
     * was caught.
     */
    private boolean startMediaPlayer() {
        boolean status = false;
        String toastText = "";

        try {
            if (this.streamUrl != null && !this.streamUrl.isEmpty()) {
                if (this.mp != null) {
                    this.mp.release();
                }
                this.mp = null;
                status = true;

                this.mp = MediaPlayer.create(this, Uri.parse(this.streamUrl));
                if(mp != null) {
                    this.mp.start();
                } else {
                    status = false;
                }
            }
        } catch (Exception ex) {
            status = false;
            toastText = R.string.stream_read_error + ": " + ex.toString();
        }

        if (!toastText.isEmpty()) {
            Toast.makeText(this.context, toastText, Toast.LENGTH_LONG).show();
        }

        return status;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Cancelling here keeps the 33-second timeout from stopping a stream that has connected.
        this.connectCountDownTimer.cancel();
        this.mp.start();
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // shouldBeClosed is false only between a network loss and its recovery, so an end in that
        // window keeps the service alive.
        if(shouldBeClosed) {
            this.stopSelf();
        }
    }

    /**
     * Runs on the main thread. Both checks on the status query run, but the other actions go
     * through one else-if chain in which the first match wins.
     */
    private class ActionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if("ru.lorlatec.player.is_stream_service_started".equals(intent.getAction())) {
                if(mp != null && mp.isPlaying()) {
                    sendConfirmation("ru.lorlatec.player.stream_service_has_been_started");
                }
            }

            // Together with the check above, a status query gets "started" while playing,
            // "paused" otherwise, and no answer without a player.
            if("ru.lorlatec.player.is_stream_service_started".equals(intent.getAction()) && mp != null && !mp.isPlaying()) {
                sendConfirmation("ru.lorlatec.player.stream_service_has_been_paused");
            } else if("ru.lorlatec.player.stop_stream_service".equals(intent.getAction())) {
                shouldBeClosed = true;
                stopSelf();
            } else if("ru.lorlatec.player.pause_stream_service".equals(intent.getAction())) {
                if (mp != null && mp.isPlaying()) {
                    mp.pause();
                    sendConfirmation("ru.lorlatec.player.stream_service_has_been_paused");
                }
            } else if("ru.lorlatec.player.start_stream_service".equals(intent.getAction()) && isConnected() && mp != null) {
                mp.start();
                sendConfirmation("ru.lorlatec.player.stream_service_has_been_started");
            } else if("ru.lorlatec.player.seek_back".equals(intent.getAction()) && isConnected()) {
                seekBack();
            } else if("ru.lorlatec.player.seek_forward".equals(intent.getAction()) && isConnected()) {
                seekForward();
            } else if(ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())
                    && !isConnected() && mp != null) {
                shouldBeClosed = false;
                wasDisconnected = true;
                mp.stop();
            } else if(ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())
                    && isConnected() && wasDisconnected) {
                // Restores shouldBeClosed so that the end of the restarted stream closes the
                // service again.
                shouldBeClosed = true;
                wasDisconnected = false;
                if(android.os.Build.VERSION.SDK_INT > 20) {
                    startMediaPlayerAsync();
                } else {
                    startMediaPlayer();
                }
            }
        }
    }

    /**
     * Steps back 10 seconds, clamped at zero: from 25000 ms it seeks to 15000, and from 4000 ms it
     * seeks to 0.
     */
    private void seekBack() {
        if (mp != null) {
            int currentPosition = mp.getCurrentPosition();
            if ((currentPosition - 10000) > 0) {
                mp.seekTo(currentPosition - 10000);
            } else {
                mp.seekTo(0);
            }
        }
    }

    /**
     * Steps forward only when the target lies before the duration: from 50000 ms of 55000 nothing
     * happens, so it never seeks to or past the end.
     */
    private void seekForward() {
        if (mp != null) {
            int currentPosition = mp.getCurrentPosition();
            int duration = mp.getDuration();
            if ((currentPosition + 10000) < duration) {
                mp.seekTo(currentPosition + 10000);
            }
        }
    }

	/*
	 * Create System Notification
	 */
    private Notification createServiceNotification() {
        CharSequence tickerText = this.getString(R.string.app_name);
        CharSequence contentTitle = this.getString(R.string.app_name);
        CharSequence contentText = this.getString(R.string.app_description);
        // Falls back to the app description when the title is null or empty.
        if(this.streamTitle != null && this.streamTitle.length() > 0) {
            contentText = this.streamTitle;
        }

        // Tapping the notification opens MainActivity, and SINGLE_TOP reuses an instance already
        // on top instead of stacking another.
        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

        Notification mNotification = new Notification.Builder(this)
            .setContentTitle(contentTitle)
            .setContentText(contentText)
            .setTicker(tickerText)
            .setSmallIcon(R.drawable.ic_launcher)
            .setOngoing(true)
            .setNumber(1)
            .setContentIntent(contentIntent)
            .build();

        return mNotification;
    }

	/*
	 * Send ACTION Broadcast with the current stream info
	 */
    private void sendConfirmation(String action) {
        // Every status broadcast carries the same four stream extras so a receiver can match it to
        // the stream it requested; the title is not included.
        Intent confirmationIntent = new Intent(action);
        confirmationIntent.putExtra("stream_type", this.streamType);
        confirmationIntent.putExtra("stream_url", this.streamUrl);
        confirmationIntent.putExtra("stream_index", this.streamIndex);
        confirmationIntent.putExtra("rss_channel_url", this.rssChannelUrl);
        this.sendBroadcast(confirmationIntent);
    }

    /**
     * Lasts 33 seconds with a 5-second interval, so the connecting toast repeats about every 5
     * seconds until onPrepared cancels the timer. If that never happens, onFinish reports a read
     * error and stops the service.
     */
    CountDownTimer connectCountDownTimer = new CountDownTimer(33000, 5000) {
        public void onTick(long millisUntilFinished) {
            Toast.makeText(context, getString(R.string.connecting_to_server), Toast.LENGTH_LONG).show();
        }

        public void onFinish() {
            Toast.makeText(context, getString(R.string.stream_read_error), Toast.LENGTH_LONG).show();
            stopSelf();
        }
    };

    /**
     * A one-second delay with an empty tick, used only on API 20 and below; onFinish performs the
     * blocking start and then confirms or stops.
     */
    CountDownTimer delayedStartCountDownTimer = new CountDownTimer(1000, 500) {
        public void onTick(long millisUntilFinished) {
        }

        public void onFinish() {
            if (startMediaPlayer()) {
                sendConfirmation("ru.lorlatec.player.stream_service_has_been_started");
            } else {
                stopSelf();
            }
        }
    };

    // Listener incoming phone calls
    private class PhoneCallListener extends PhoneStateListener {
        /**
         * Set on ringing or off-hook and cleared on idle; only an idle report that follows a call
         * can resume playback.
         */
        private boolean isPhoneCalling = false;
        private boolean wasPlaying = false;

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            if (TelephonyManager.CALL_STATE_RINGING == state) {
                isPhoneCalling = true;
                if(mp != null) {
                    // OR-ed so that a second ringing report, arriving after the player is already
                    // paused, does not lose the earlier playing state.
                    wasPlaying = wasPlaying || mp.isPlaying();
                    mp.pause();
                }
            }

            if (TelephonyManager.CALL_STATE_OFFHOOK == state) {
                // Off-hook marks a call but does not pause the player, so an outgoing call leaves
                // wasPlaying false and idle does not start the player.
                isPhoneCalling = true;
            }

            if (TelephonyManager.CALL_STATE_IDLE == state) {
                // Resume only after a call, and only if the ringing paused a playing player, so
                // neither an idle report with no call before it nor a call during the user's pause
                // starts the player.
                if (isPhoneCalling) {
                    isPhoneCalling = false;
                    if(mp != null && wasPlaying) {
                        mp.start();
                    }
                    wasPlaying = false;
                }
            }
        }
    }
}
