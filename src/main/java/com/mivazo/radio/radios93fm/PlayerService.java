/*
 * Plays an internet radio stream with ExoPlayer as a foreground service that clients drive through
 * the binder. initSession runs from onCreate and again on every bind: it loads the saved station
 * from preferences, builds a fresh player and media session, and attaches the session callbacks
 * and playerListener. play and stopPlayback then share playbackState, status, trackTitle and the
 * saved station with the listener and the session. Each start or stop replaces the foreground
 * notification, so the service stays in the foreground until shutdown removes it and stops the
 * service.
 */
package com.mivazo.radio.radios93fm;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.core.app.NotificationCompat;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Metadata;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.extractor.metadata.icy.IcyInfo;

public class PlayerService extends Service  {

    /**
     * Mirrors the player state for clients: set to BUFFERING on start, copied from the player by
     * the listener, and reset to IDLE by stopPlayback.
     */
    public int playbackState = Player.STATE_IDLE;

    /**
     * Records who last acted: "korisnikStartovao" after the session's play button starts the saved
     * station, "korisnikStopirao" after a user stop, and empty after play.
     */
    public String status = "";
    public String trackTitle = "";
    /**
     * Activity intent wrapped into the notification's tap target; a new one set through the binder
     * takes effect with the next notification.
     */
    public Intent contentIntent = null;

    /**
     * The last station played, or the one read from preferences; the session's play button replays
     * it.
     */
    private String stationName = "";
    private String streamUrl = "";

    private MediaSessionCompat mediaSession;
    /**
     * Binder methods forward to the service's methods of the same name; getNowPlayingIntent sets
     * the notification's tap target.
     */
    private final IPlayerService.PlayerServiceStub binder = new IPlayerService.PlayerServiceStub() {

        @Override
        public void play(String url, String name)
        {
            PlayerService.this.play(url, name);
        }

        @Override
        public int getPlaybackState()
        {
            return PlayerService.this.getPlaybackState();
        }


        @Override
        public String getStatus()
        {
            return PlayerService.this.getStatus();
        }

        @Override
        public void shutdown() {
            PlayerService.this.shutdown();
        }

        @Override
        public void getNowPlayingIntent(Intent conIntent)
        {
            setIntent(conIntent);
        }




        @Override
        public String getTrackTitle() {
            return PlayerService.this.getTrackTitle();
        }


        @Override
        public void stop()
    {
        stopPlayback(true);
    }


    };
    ExoPlayer player;
    MediaItem mediaItem;

    private void startPlayback(String url) {
        mediaItem = MediaItem.fromUri(url);

        player.setMediaItem(mediaItem);
        player.prepare();
        // Set right away so a client asking immediately sees a start in progress before the
        // listener reports the real state.
        playbackState = Player.STATE_BUFFERING;
        player.play();
    }
    SharedPreferences preferences;

    private void initSession() {

        preferences = getApplicationContext().getSharedPreferences(getApplicationContext().getPackageName() + "_preferences", Context.MODE_PRIVATE);

        // The stored slot-0 value has the form "name×url". With no "×" the URL lookup throws,
        // the exception is caught, and streamUrl stays "".
        stationName = preferences.getString("link_radija_" + 0, "").split("×")[0];
        try {
        streamUrl = preferences.getString("link_radija_" + 0, "").split("×")[1];
        }
        catch (Exception e){}

        // onCreate and onBind both run this; the pair made by the earlier run is released.
        if (player != null) player.release();
        if (mediaSession != null) mediaSession.release();
        player = new ExoPlayer.Builder(getApplicationContext()).build();
        // WAKE_MODE_NETWORK keeps the CPU and Wi-Fi awake while the stream plays with the screen
        // off.
        player.setWakeMode(C.WAKE_MODE_NETWORK);

        mediaSession = new MediaSessionCompat(this, getString(R.string.app_name));

        long playbackActions = PlaybackStateCompat.ACTION_STOP |
                PlaybackStateCompat.ACTION_PLAY_PAUSE |
                PlaybackStateCompat.ACTION_PLAY |
                PlaybackStateCompat.ACTION_PAUSE;
        PlaybackStateCompat.Builder playbackStateBuilder = new PlaybackStateCompat.Builder()
                .setActions(playbackActions);
mediaSession.setPlaybackState(playbackStateBuilder.build());

        mediaSession.setCallback(new MediaSessionCompat.Callback() {
                @Override
                public void onPlay() {
                    super.onPlay();

                    // The session's play button stops a stream that is already playing.
                    if (player.getPlaybackState() == Player.STATE_READY) {

                        stopPlayback(true); // user initiated stop

                    }
                    else {

                        // Without a saved URL or name, only a toast is shown.
                        if ((streamUrl.equals("")) ||
                                (stationName.equals("")))
                            showToast(getString(R.string.no_station_selected));
                        else {
                            play(streamUrl, stationName);
                            status = "korisnikStartovao";
                        }
                    }

                }

            @Override
            public void onPause() {
                super.onPause();
                // Pause and stop both end the stream with the user flag, so status becomes
                // "korisnikStopirao".
                stopPlayback(true);
            }

            @Override
            public void onStop() {
                super.onStop();
                stopPlayback(true);
            }

        });
        mediaSession.setActive(true);

        createNotificationChannel();

        // Cleared because the new player has no item yet; startPlayback sets the next one.
        mediaItem = null;

// The listener is attached to the new player only, so events from the player released above no
// longer arrive.
player.addListener(playerListener);

    } // initSession


    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.app_name);

            // The channel id is the package name, which showForegroundNotification uses as its
            // channel.
            NotificationChannel channel = new NotificationChannel(getPackageName(), name, NotificationManager.IMPORTANCE_HIGH);
            NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);
        }
    }

    public String getStatus(){return status;}
    private String getTrackTitle(){return trackTitle;}

    Player.Listener playerListener = new Player.Listener() {


        @Override
        public void onEvents(Player player, Player.Events events) {

            // Get the player's current playback state
            if (events.contains(Player.EVENT_PLAYBACK_STATE_CHANGED) || events.contains(Player.EVENT_PLAY_WHEN_READY_CHANGED)) {
                playbackState = player.getPlaybackState();

                // Check if the player went idle
                if (playbackState == Player.STATE_IDLE) {
                    // A stop from the player itself, such as a stream error, passes false so
                    // status keeps its previous value.
                    stopPlayback(false); // system initiated stop

                }
            }
        }



        @Override
        public void onMetadata(Metadata metadata) {
            Player.Listener.super.onMetadata(metadata);

        for (int i=0; i<metadata.length(); i++) {

            // Only ICY stream titles are read; other entries, such as headers, are skipped.
            if (!(metadata.get(i) instanceof IcyInfo)) continue;
            IcyInfo icyInfo = (IcyInfo)metadata.get(i);

            if (icyInfo.title != null)
            if (!icyInfo.title.equals("")) {

                // Empty and missing titles are ignored, so the last non-empty title stays until
                // play or stopPlayback clears it.
                trackTitle = icyInfo.title;
            }
        }// for


        }
    };
    
    
    


    private void showForegroundNotification(String stationTitle) {
        NotificationCompat.Builder mBuilder;

        int flag = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flag = PendingIntent.FLAG_IMMUTABLE;
        }

         // Request code 0 is shared by every notification of this service, so each call reuses the
         // same PendingIntent slot.
         PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                 contentIntent, flag);

        mBuilder = new NotificationCompat.Builder(this, getPackageName())
                .setSmallIcon(R.drawable.ic_notification)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher))
                .setContentTitle(getString(R.string.app_name))
                .setContentText(stationTitle)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setContentIntent(pendingIntent)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setOngoing(true)
                .setAutoCancel(false);



        // The fixed id 9573 makes each call replace the same notification instead of posting a new
        // one, and it is allowed while already in the foreground.
        startForeground(9573, mBuilder.build());
    }




    /**
     * The first argument is the stream URL, the second the station name shown in the
     * notification.
     */
    public void play(String url, String naslov) {

        // The notification goes up before playback starts, so the service is in the foreground
        // while the stream loads.
        showForegroundNotification(naslov);
        status="";
        trackTitle="";
        streamUrl = url;
        stationName = naslov;

        startPlayback(url);
    } // play



    public void shutdown()
    {
        // STOP_FOREGROUND_REMOVE is used from API 33 and the boolean form below it; both remove
        // the notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {

            stopForeground(STOP_FOREGROUND_REMOVE);
        }
        else {
            stopForeground(true);
        }

        if (mediaSession != null) {

            mediaSession.setActive(false);
            mediaSession.release();
        }

stopSelf();

    }



    public void setIntent(Intent it) {

        contentIntent = it;

    }


    public int getPlaybackState() {

        return playbackState ;
    }

    public void stopPlayback(boolean user) {
        try {
        // The catch lets the state, status and notification below still be updated when the player
        // call throws.
        player.stop();
        }
        catch (Exception e){}

        playbackState = Player.STATE_IDLE;

        if (user)
            status = "korisnikStopirao";

        trackTitle = "";

        // The notification is replaced by a stand-by text rather than removed, so the service
        // stays in the foreground after a stop.
        showForegroundNotification("Stand by.");
    }

    @Override
    public IBinder onBind(Intent arg0) {
        // Each bind rebuilds the player and session, so whatever was playing is released and the
        // saved station is read again.
        initSession();

        return binder;
    }

    @Override
    public void onCreate() {

        // Default tap target until a client supplies another through the binder.
        contentIntent = new Intent(getApplicationContext(), MainActivity.class);
        contentIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        initSession();
    }



    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Runs first while the player still exists; the later stop and release each have their
            // own catch, so one failure does not skip the rest.
            stopPlayback(true);
        } catch (Exception e) {
        }

        try {
            player.stop();
        } catch (Exception e) {
        }

        try {
            player.release();
        } catch (Exception e) {
        }

        // Without an earlier shutdown, the session is still active and is released here.
        try {
            if (mediaSession.isActive()) {
                mediaSession.setActive(false);
                mediaSession.release();
            }
        } catch (Exception e) {
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        showForegroundNotification("Stand by.");

        // START_NOT_STICKY means that if the system kills the service, it is not restarted until a
        // client starts or binds it again.
        return START_NOT_STICKY;

    }


    private void showToast(String message) {
        // Prikazuje Toast s navedenom porukom
        android.widget.Toast.makeText(this, message, android.widget.Toast.LENGTH_SHORT).show();
    }


} // PlayerService
