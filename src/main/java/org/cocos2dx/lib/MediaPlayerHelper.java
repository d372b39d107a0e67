/*
 * Keeps one Android MediaPlayer per audio path in a static concurrent map, and every other call
 * finds a sound by the same path string that play used. play releases any existing player for that
 * path, builds a new one from a file-system path or an asset name, applies the optional seek,
 * speed, loop and volume settings, and starts it. The per-path controls act only when a player is
 * mapped. stop, stopAll, a failed play and non-looping completion release players and drop them
 * from the map. A single static callback, set beforehand through setOnCompletionCallback, hears
 * each non-looping sound that finishes.
 */
package org.cocos2dx.lib;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class MediaPlayerHelper {

    /**
     * Key is the path string given to play and value is the player built for it. Entries are added
     * in play and removed by stop, stopAll, a failed play or a non-looping completion.
     */
    private static ConcurrentHashMap<String, MediaPlayer> mPathPlayerMap = new ConcurrentHashMap<>();
    private static String TAG = MediaPlayerHelper.class.getSimpleName();
    /**
     * Shared by all players, it receives the path of each sound that ends without looping. While
     * it is null, completions are only logged.
     */
    private static OnCompletionCallback completeListener = null;

    public static void setOnCompletionCallback(OnCompletionCallback listener)
    {
        completeListener = listener;
    }

    /**
     * Reads "path" and the optional "msec", "mode", "speed", "loop", "leftVolume" and
     * "rightVolume" keys. Any failure is logged and swallowed, so the caller never sees an error,
     * and the failed player is released and unmapped.
     */
    public static void play(final Context context, JSONObject jsonObject) {
        MediaPlayer mediaPlayer = null;
        try {
            final String path = jsonObject.getString("path");
            Log.i(TAG, "MediaPlayerHelper "+ path);
            // Releases and unmaps any player already on this path first, so the lookup below
            // normally finds nothing and a new player is built. Replaying a path restarts it from
            // scratch instead of reusing a prepared player.
            stop(path);
            mediaPlayer = mPathPlayerMap.get(path);
            if(mediaPlayer == null) {
                Log.i(TAG, "MediaPlayerHelper create new:"+ path);
                mediaPlayer = new MediaPlayer();
                // putIfAbsent keeps an entry that another thread inserted in between, and this
                // method still goes on with its own player.
                mPathPlayerMap.putIfAbsent(path, mediaPlayer);
            }
            // A leading slash means a file-system path and anything else is opened as an asset
            // name. Below API 24 no source is set for assets, so prepare fails in the idle state
            // and the catch releases the player.
            if(path.startsWith("/")) {
                Log.i(TAG, "MediaPlayerHelper setDataSource  1");
                mediaPlayer.setDataSource(path);
            } else {
                Log.i(TAG, "MediaPlayerHelper setDataSource  2");
                if(Build.VERSION.SDK_INT>= Build.VERSION_CODES.N) {
                    Log.i(TAG, "MediaPlayerHelper setDataSource  3");
                    // try-with-resources closes the asset descriptor as soon as setDataSource
                    // returns.
                    try (AssetFileDescriptor afd = context.getAssets().openFd(path)) {
                        mediaPlayer.setDataSource(afd);
                    }
                }
            }
            // Synchronous prepare blocks the calling thread until the source is ready. The seek,
            // speed and start calls below all need a prepared player.
            mediaPlayer.prepare();
            if(jsonObject.has("msec")) {
                // The seek with an explicit mode exists only from API 26 and is used only when
                // "mode" is given. Otherwise msec is read as an int and seeked with the default
                // mode, so {"msec":1500} seeks to 1.5 s.
                if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O && jsonObject.has("mode")) {
                    Log.i(TAG, "MediaPlayerHelper seekTo 1");
                    mediaPlayer.seekTo(jsonObject.getLong("msec"), jsonObject.getInt("mode"));
                } else {
                    Log.i(TAG, "MediaPlayerHelper seekTo 2");
                    mediaPlayer.seekTo(jsonObject.getInt("msec"));
                }
            }

            // PlaybackParams exist only from API 23, so on older devices a "speed" key is ignored.
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
                if(jsonObject.has("speed")) {
                    PlaybackParams myPlayBackParams  = mediaPlayer.getPlaybackParams();
                    Log.i(TAG, "MediaPlayerHelper setSpeed");
                    myPlayBackParams.setSpeed((float)jsonObject.getDouble("speed"));
                    mediaPlayer.setPlaybackParams(myPlayBackParams);
                }
            }

            if(jsonObject.has("loop")) {
                mediaPlayer.setLooping(jsonObject.getBoolean("loop"));
            }

            // If either key is present, both must be. A missing one makes getDouble throw, and
            // play ends in the catch before start.
            if(jsonObject.has("leftVolume") || jsonObject.has("rightVolume")) {
                mediaPlayer.setVolume((float)jsonObject.getDouble("leftVolume"), (float)jsonObject.getDouble("rightVolume"));
            }
            // The listener looks the player up again by path, stops and unmaps it, and then
            // reports the path. A player that is looping when this fires is neither released nor
            // reported.
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    Log.d(TAG,  "onCompletion: ");
                    try {
                        if(!mp.isLooping()) {
                            stop(path);

                            if(completeListener != null)
                                completeListener.onCompletion(path);
                        }
                    } catch (Exception e) {
                        Log.i(TAG, "MediaPlayer onCompletion:Exception --- "+e.toString());
                    }
                }
            });
            mediaPlayer.start();
        } catch (Exception e) {
            Log.e(TAG, "MediaPlayerHelper: ", e);
            // Removing by value drops only this player's entry and leaves alone a different player
            // that another call mapped under the same key.
            if(mediaPlayer != null) {
                mPathPlayerMap.values().remove(mediaPlayer);
                mediaPlayer.release();
            }
        }
    }

    /**
     * Like the other per-path controls, this does nothing when no player is mapped for the path,
     * for example after completion or stop.
     */
    public static void setLoop(String path, boolean looping)
    {
        MediaPlayer mediaPlayer = mPathPlayerMap.get(path);
        if(mediaPlayer!=null) {
            Log.i(TAG, "MediaPlayerHelper setLooping");
            try {
                mediaPlayer.setLooping(looping);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Takes doubles and narrows them to float. Unlike setLoop, it does not catch exceptions thrown
     * by the player.
     */
    public static void setVolume(String path,  double leftVolume, double rightVolume)
    {
        MediaPlayer mediaPlayer = mPathPlayerMap.get(path);
        if(mediaPlayer!=null) {
            Log.i(TAG, "MediaPlayerHelper setVolume");
            mediaPlayer.setVolume((float) leftVolume, (float) rightVolume);
        }
    }
    /**
     * An exception from the player's state reaches the caller here, while pauseAll catches it.
     */
    public static void pause(String path)
    {
        MediaPlayer mediaPlayer = mPathPlayerMap.get(path);
        if(mediaPlayer!=null) {
            Log.i(TAG, "MediaPlayerHelper pause");
            mediaPlayer.pause();
        }
    }

    /**
     * Resumes a mapped player. Exceptions are printed and dropped.
     */
    public static void start(String path)
    {
        MediaPlayer mediaPlayer = mPathPlayerMap.get(path);
        if(mediaPlayer!=null) {
            Log.i(TAG, "MediaPlayerHelper start");
            try {
                mediaPlayer.start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs stop, then release, then unmap. If stop or release throws, the entry stays in the map.
     */
    public static void stop(String path)
    {
        MediaPlayer mediaPlayer = mPathPlayerMap.get(path);
        if(mediaPlayer!=null) {
            Log.i(TAG, "MediaPlayerHelper stop");
            try {
                mediaPlayer.stop();
                mediaPlayer.release();
                mPathPlayerMap.remove(path);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns false both for unknown paths and for mapped players that are paused or not yet
     * started.
     */
    public static boolean isPlaying(String path)
    {
        MediaPlayer mediaPlayer = mPathPlayerMap.get(path);
        if(mediaPlayer!=null) {
            Log.i(TAG, "MediaPlayerHelper isPlaying");
            return mediaPlayer.isPlaying();
        }
        return false;
    }

    /**
     * msec is a long. Before API 26 it is cast to int and mode is ignored.
     */
    public static void seekto(String path, long msec, int mode)
    {
        try {
            MediaPlayer mediaPlayer = mPathPlayerMap.get(path);
            if (mediaPlayer != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    Log.i(TAG, "MediaPlayerHelper seekTo 1");
                    mediaPlayer.seekTo(msec, mode);
                } else {
                    Log.i(TAG, "MediaPlayerHelper seekTo 2");
                    mediaPlayer.seekTo((int) msec);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing below API 23 or for an unmapped path.
     */
    public static void setSpeed(String path, double speed)
    {
        try {
            MediaPlayer mediaPlayer = mPathPlayerMap.get(path);
            if(mediaPlayer != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    PlaybackParams myPlayBackParams = mediaPlayer.getPlaybackParams();
                    Log.i(TAG, "MediaPlayerHelper setSpeed");
                    myPlayBackParams.setSpeed((float) speed);
                    mediaPlayer.setPlaybackParams(myPlayBackParams);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * ConcurrentHashMap iterators are weakly consistent, so a change to the map during the loop
     * does not throw. The first exception from pause ends the loop.
     */
    public static void pauseAll()
    {
        try {
            if (!mPathPlayerMap.isEmpty()) {
                for (Map.Entry<String, MediaPlayer> entry : mPathPlayerMap.entrySet()) {
                    pause(entry.getKey());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Calls start on every mapped player that is not playing, including players that were paused
     * one by one before this call.
     */
    public static void resumeAll()
    {
        try {
            if (!mPathPlayerMap.isEmpty()) {
                for (Map.Entry<String, MediaPlayer> entry : mPathPlayerMap.entrySet()) {
                    MediaPlayer mediaPlayer = entry.getValue();
                    if(!mediaPlayer.isPlaying()) {
                        mediaPlayer.start();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops and releases each player, and the map is cleared only after every stop and release has
     * returned normally.
     */
    public static void stopAll()
    {
        try {
            if (!mPathPlayerMap.isEmpty()) {
                for (Map.Entry<String, MediaPlayer> entry : mPathPlayerMap.entrySet()) {
                    MediaPlayer mediaPlayer = entry.getValue();
                    mediaPlayer.stop();
                    mediaPlayer.release();
                }
            }
            mPathPlayerMap.clear();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a separate player that never enters the map, prepares it, reads its duration in
     * milliseconds and releases it in finally. It returns 0 after an IOException, and other
     * exceptions reach the caller after the release.
     */
    public static int getFileDuration(Context context, String path) {

        int  duration = 0;
        MediaPlayer mediaPlayer = null;
        try {
           mediaPlayer = new MediaPlayer();
            if(path.startsWith("/")) {
                mediaPlayer.setDataSource(path);
            } else {
                Log.i(TAG, "MediaPlayerHelper getFileDuration  2");
                if(Build.VERSION.SDK_INT>= Build.VERSION_CODES.N) {
                    Log.i(TAG, "MediaPlayerHelper getFileDuration  3");
                    try (AssetFileDescriptor afd = context.getAssets().openFd(path)) {
                        mediaPlayer.setDataSource(afd);
                    }
                }
            }
            mediaPlayer.prepare();
            duration = mediaPlayer.getDuration();
        } catch (IOException e) {
        e.printStackTrace();
        } finally {
            if(mediaPlayer != null) {
                mediaPlayer.release();
            }
        }
        return  duration;
    }

    /**
     * Receives the same path string that was passed to play.
     */
    public interface OnCompletionCallback
    {
        public void onCompletion(String  filePath);
    }
}
