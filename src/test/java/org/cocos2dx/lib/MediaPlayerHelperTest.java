/*
 * Tests MediaPlayerHelper's per-path playback control under Robolectric. Each test plays sounds
 * described as JSON and collects every MediaPlayer the helper creates. It then checks each
 * player's shadow state (STARTED, PAUSED or END), its volumes, position and speed, and what
 * isPlaying reports. The helper keeps static state, so tearDown clears the completion callback and
 * stops every player before the next test runs. Every source is reported as one second long, which
 * lets the completion and duration tests run on Robolectric's fake clock.
 */
package org.cocos2dx.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MediaPlayerHelperTest.ShadowSpeedMediaPlayer.class)
public class MediaPlayerHelperTest {

    /** The device's part: getPlaybackParams is native and gives null under Robolectric. */
    @Implements(MediaPlayer.class)
    public static class ShadowSpeedMediaPlayer extends ShadowMediaPlayer {
        /**
         * Starts as a fresh object, so a read before any set returns non-null. The setter keeps
         * the object it is given, so the speed the helper applies can be read back.
         */
        private PlaybackParams params = new PlaybackParams();

        @Implementation
        protected PlaybackParams getPlaybackParams() {
            return params;
        }

        @Implementation
        protected void setPlaybackParams(PlaybackParams params) {
            this.params = params;
        }
    }

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Filled in creation order, so created.get(0) is the player for the first play call in a test.
     */
    private final List<MediaPlayer> created = new ArrayList<>();

    @Before
    public void setUp() {
        // The decoder's part: every source is a sound of one second.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(1000, 0));
        // Registered in each setUp because every test instance has its own created list.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> created.add(player));
    }

    @After
    public void tearDown() {
        // Clears the static callback so a lambda holding a finished test's list is not kept for
        // later tests.
        MediaPlayerHelper.setOnCompletionCallback(null);
        MediaPlayerHelper.stopAll();
    }

    private void play(String json) throws Exception {
        MediaPlayerHelper.play(context, new JSONObject(json));
    }

    @Test
    public void playsFileWithOptions() throws Exception {
        play("{path:'/sdcard/theme.mp3', loop:true, leftVolume:0.5, rightVolume:0.25,"
                + " msec:400, mode:3, speed:1.5}");

        // Runs any work posted to the main looper during play before the player is inspected.
        shadowOf(Looper.getMainLooper()).idle();
        MediaPlayer player = created.get(0);
        ShadowMediaPlayer shadow = shadowOf(player);
        assertEquals(DataSource.toDataSource("/sdcard/theme.mp3"), shadow.getDataSource());
        assertEquals(State.STARTED, shadow.getState());
        assertTrue(player.isLooping());
        assertEquals(0.5f, shadow.getLeftVolume(), 0);
        assertEquals(0.25f, shadow.getRightVolume(), 0);
        // Expects the msec option as the position after start; no fake time has passed yet, so 400
        // has not advanced.
        assertEquals(400, player.getCurrentPosition());
        // Read through ShadowSpeedMediaPlayer, which returns the params the helper set.
        assertEquals(1.5f, player.getPlaybackParams().getSpeed(), 0);
        assertTrue(MediaPlayerHelper.isPlaying("/sdcard/theme.mp3"));
    }

    @Test
    public void playsAsset() throws Exception {
        // A bare name with no directory is expected to start like a file path; isPlaying takes the
        // same string that was passed to play.
        play("{path:'tap.ogg'}");

        assertEquals(State.STARTED, shadowOf(created.get(0)).getState());
        assertTrue(MediaPlayerHelper.isPlaying("tap.ogg"));
    }

    @Test
    public void controlsOneSoundByPath() throws Exception {
        play("{path:'/sdcard/a.mp3'}");
        play("{path:'/sdcard/b.mp3'}");
        MediaPlayer a = created.get(0);

        MediaPlayerHelper.pause("/sdcard/a.mp3");
        assertFalse(MediaPlayerHelper.isPlaying("/sdcard/a.mp3"));
        assertTrue(MediaPlayerHelper.isPlaying("/sdcard/b.mp3"));

        MediaPlayerHelper.start("/sdcard/a.mp3");
        assertTrue(MediaPlayerHelper.isPlaying("/sdcard/a.mp3"));

        // stop is expected to release the player (END) and drop its path, so isPlaying turns false
        // and a later start on that path does nothing.
        MediaPlayerHelper.stop("/sdcard/a.mp3");
        assertEquals(State.END, shadowOf(a).getState());
        assertFalse(MediaPlayerHelper.isPlaying("/sdcard/a.mp3"));

        // Unknown paths are ignored.
        MediaPlayerHelper.start("/sdcard/a.mp3");
        MediaPlayerHelper.pause("/sdcard/none.mp3");
        assertTrue(MediaPlayerHelper.isPlaying("/sdcard/b.mp3"));
    }

    @Test
    public void controlsAllSounds() throws Exception {
        play("{path:'/sdcard/a.mp3'}");
        play("{path:'/sdcard/b.mp3'}");

        // Each bulk call must reach every created player, not only the most recently played one.
        MediaPlayerHelper.pauseAll();
        for (MediaPlayer player : created) {
            assertEquals(State.PAUSED, shadowOf(player).getState());
        }
        MediaPlayerHelper.resumeAll();
        for (MediaPlayer player : created) {
            assertEquals(State.STARTED, shadowOf(player).getState());
        }
        MediaPlayerHelper.stopAll();
        for (MediaPlayer player : created) {
            assertEquals(State.END, shadowOf(player).getState());
        }
        assertFalse(MediaPlayerHelper.isPlaying("/sdcard/a.mp3"));
    }

    @Test
    public void completionCallbackGetsOneShotPathOnly() throws Exception {
        List<String> completed = new ArrayList<>();
        MediaPlayerHelper.setOnCompletionCallback(completed::add);
        play("{path:'/sdcard/once.mp3'}");
        play("{path:'/sdcard/loop.mp3', loop:true}");

        // 1500 ms passes the 1000 ms length from setUp, so the one-shot sound finishes exactly
        // once while the looping sound keeps running.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));

        assertEquals(Arrays.asList("/sdcard/once.mp3"), completed);
        // A finished one-shot player is expected to be released as well as reported.
        assertEquals(State.END, shadowOf(created.get(0)).getState());
        assertTrue(MediaPlayerHelper.isPlaying("/sdcard/loop.mp3"));
    }

    @Test
    public void failedPlayIsReleasedAndUnmapped() throws Exception {
        // rightVolume is missing, so play fails after the player is prepared.
        play("{path:'/sdcard/a.mp3', leftVolume:0.5}");
        // resumeAll must not restart the failed player: it stays released and has no entry to
        // resume.
        MediaPlayerHelper.resumeAll();

        assertEquals(State.END, shadowOf(created.get(0)).getState());
        assertFalse(MediaPlayerHelper.isPlaying("/sdcard/a.mp3"));
    }

    @Test
    public void fileDuration() {
        assertEquals(1000, MediaPlayerHelper.getFileDuration(context, "/sdcard/a.mp3"));
        // A bare name that is not found gives 0, not the 1000 ms every source would report.
        assertEquals(0, MediaPlayerHelper.getFileDuration(context, "missing.ogg"));
    }

    @Test
    public void jsonWithoutPathPlaysNothing() throws Exception {
        // With no path key, the helper is expected to create no player at all.
        play("{loop:true}");

        assertTrue(created.isEmpty());
    }
}
