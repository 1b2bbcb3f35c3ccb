/*
 * Robolectric tests for video playback through the STB activity. They cover the module menu, the
 * fallback for a module that cannot load, switching modules during playback, MainVideoPlayer
 * events and icons, external-player results, the resume time, the aspect-ratio menu, the track
 * submenus and cast routes. start() saves the chosen module, registers a 60 s fake stream for URL
 * with ShadowMediaPlayer, then starts STB on a portal page. Playback is driven through the "gSTB"
 * JavaScript interface, and the effects are read from the last JavaScript evaluated in the WebView
 * and from the menus.
 */
package com.telvovia.stbemu;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v7.media.MediaRouter;
import android.view.Menu;
import android.view.MenuItem;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.CastMediaControlIntent;
import com.lannoren.R;
import com.telvovia.stbemu.libcommon.AppConfig;
import com.telvovia.stbemu.libcommon.AppModule;
import com.telvovia.stbemu.libcommon.VideoModule;
import com.telvovia.stbemu.stbapi.STBApiBase;
import com.telvovia.stbemu.video.ExternalVideoPlayer;
import com.telvovia.stbemu.video.MainVideoPlayer;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.videolan.libvlc.VLCVideoModule;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class VideoTest extends AppTestBase {
    /**
     * Only this URL gets media info in start(); any other URL has none and produces an error
     * event.
     */
    private static final String URL = "http://127.0.0.1:9/live.ts";
    private static final String MAIN = MainVideoPlayer.class.getName();

    private STB start(String module) {
        if (module != null) {
            // With null, the saved module is left as it is, so the default module is used.
            AppConfig.getInstance().getPreferences().edit().putString("videoModule", module).commit();
        }
        // 60000 ms of media with no preparation delay, so playback starts on the first looper
        // idle.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL), new ShadowMediaPlayer.MediaInfo(60000, 0));
        return startStb("http://127.0.0.1:9/c/index.html");
    }

    private static STBApiBase api(STB stb) {
        // The object the page calls as gSTB, used to control playback like a portal script would.
        return (STBApiBase) shadowOf(stb.getWebView()).getJavascriptInterface("gSTB");
    }

    private static void play(STB stb, String url) {
        api(stb).Play(url);
        // Idling runs the player callbacks that Play posted, so the state is settled before
        // assertions.
        ShadowLooper.idleMainLooper();
    }

    private static String js(STB stb) {
        return shadowOf(stb.getWebView()).getLastEvaluatedJavascript();
    }

    private static MenuItem item(Menu menu, String title) {
        for (int i = 0; i < menu.size(); i++) {
            // Matches on a title prefix, because some entries carry extra text such as a language
            // suffix.
            if (menu.getItem(i).getTitle().toString().startsWith(title)) {
                return menu.getItem(i);
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    private static int icon(STB stb) {
        // Resource id the play/pause button background was created from, used to tell the play
        // icon from the pause icon.
        return shadowOf(stb.findViewById(R.id.btn_play_pause).getBackground()).getCreatedFromResId();
    }

    // The default VLC module loads; registered modules fill the video module menu.
    @Test
    public void registeredModulesFillTheVideoModuleMenu() throws Exception {
        // Registered on the application before STB starts, so the menu lists it.
        STBEmulator.getAppInstance().addModule("com.example.OtherPlayer", "Other");
        STB stb = start(null);
        assertTrue(stb.getVideoModule() instanceof VLCVideoModule);
        // Re-adding VLC restores the list. Adding the base classes AppModule and VideoModule
        // leaves the size unchanged.
        stb.getVideoModuleList().remove(VLCVideoModule.class.getName());
        stb.addModule(VLCVideoModule.class);
        int size = stb.getVideoModuleList().size();
        stb.addModule(AppModule.class);
        stb.addModule(VideoModule.class);
        assertEquals(size, stb.getVideoModuleList().size());

        stb.onPrepareOptionsMenu(stb.getMainMenu());
        Menu menu = stb.videoModuleListMenu;
        // 4 entries: VLC, Android MediaPlayer, External player and Other. Only the active VLC is
        // checked.
        assertEquals(4, menu.size());
        assertTrue(item(menu, "VLC").isChecked());
        assertFalse(item(menu, "Android MediaPlayer").isChecked());
        assertNotNull(item(menu, "External player"));
        assertNotNull(item(menu, "Other"));
    }

    // A saved module that cannot load falls back to MainVideoPlayer and the choice is reset.
    @Test
    public void unloadableModuleFallsBackToMainVideoPlayer() throws Exception {
        STB stb = start("com.example.MissingPlayer");
        assertEquals(MainVideoPlayer.class, stb.getVideoModule().getClass());
        // The saved choice is overwritten with MainVideoPlayer, so the missing class is not tried
        // again.
        assertEquals(MAIN, AppConfig.getInstance().getPreferences().getString("videoModule", null));
    }

    // Switching modules in the menu carries URL and playing state and offers a restart.
    @Test
    @Config(shadows = TrackShadow.class)
    public void menuSwitchCarriesPlaybackOver() throws Exception {
        STB stb = start(null);
        play(stb, URL);
        stb.onPrepareOptionsMenu(stb.getMainMenu());
        Menu menu = stb.videoModuleListMenu;
        // Switches while URL is playing. The new module continues the same URL in the playing
        // state.
        menu.performIdentifierAction(item(menu, "Android MediaPlayer").getItemId(), 0);
        ShadowLooper.idleMainLooper();
        VideoModule module = stb.getVideoModule();
        assertTrue(module instanceof MainVideoPlayer);
        assertEquals(URL, module.getVideoUrl());
        assertTrue(module.isPlaying());
        // TrackShadow's two audio and two text tracks reach the new module's submenus.
        assertEquals(2, stb.audioLangSubmenu.size());
        assertEquals(2, stb.subtitlesSubmenu.size());
        assertEquals(MAIN, AppConfig.getInstance().getPreferences().getString("videoModule", null));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(stb.getString(R.string.need_restart_app), shadowOf(dialog).getMessage().toString());

        // Stopped first, so switching to the external player takes the URL but starts nothing.
        api(stb).Stop();
        stb.onPrepareOptionsMenu(stb.getMainMenu());
        menu.performIdentifierAction(item(menu, "External player").getItemId(), 0);
        assertTrue(stb.getVideoModule() instanceof ExternalVideoPlayer);
        assertEquals(URL, stb.getVideoModule().getVideoUrl());
        assertFalse(stb.getVideoModule().isPlaying());
        assertNull(shadowOf(stb).getNextStartedActivity());
    }

    // MainVideoPlayer drives the play/pause icon and sends its events to the page.
    @Test
    public void mainVideoPlayerFollowsPlaybackState() throws Exception {
        STB stb = start(MAIN);
        play(stb, URL);
        assertEquals(R.drawable.player_pause_64, icon(stb));
        // Starting playback sends event 4 to the page. Idling 61 s passes the 60 s end, which
        // sends event 1 and brings back the play icon.
        assertEquals("stbEvent.onEvent(4);", js(stb));
        ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS);
        assertEquals("stbEvent.onEvent(1);", js(stb));
        assertEquals(R.drawable.player_play_64, icon(stb));

        play(stb, URL);
        assertEquals(R.drawable.player_pause_64, icon(stb));
        api(stb).Stop();
        assertEquals(R.drawable.player_play_64, icon(stb));
        play(stb, "http://127.0.0.1:9/unknown.ts");
        // A URL with no media info produces event 5.
        assertEquals("stbEvent.onEvent(5);", js(stb));
    }

    // The external player runs for result; its return sends the configured key to the page.
    @Test
    public void externalPlayerResultSendsConfiguredKey() throws Exception {
        STB stb = start(ExternalVideoPlayer.class.getName());
        AppConfig config = AppConfig.getInstance();
        String[] keys = {"key", "back_key", "exit_key", "ok_key"};
        // Each case string holds the four flags in the order of keys, with the key value expected
        // on return, or null for no keydown. "0111" sends nothing because "key" is off. Otherwise
        // back (8) wins over exit (27), and exit over ok (13).
        String[][] cases = {{"0111", null}, {"1111", "8"}, {"1011", "27"}, {"1001", "13"}};
        for (String[] c : cases) {
            for (int i = 0; i < keys.length; i++) {
                config.set("external_player_send_" + keys[i] + "_event", c[0].charAt(i) == '1', true);
            }
            play(stb, URL);
            ShadowActivity.IntentForResult started = shadowOf(stb).getNextStartedActivityForResult();
            assertEquals(Intent.ACTION_VIEW, started.intent.getAction());
            assertEquals("video/*", started.intent.getType());
            assertEquals(URL, started.intent.getDataString());
            assertEquals(STB.ACTIVITY_RESULT_MX_PLAYER, started.requestCode);
            // Hands the result to STB as if the external player had returned.
            shadowOf(stb).receiveResult(started.intent, Activity.RESULT_OK, null);
            String last = String.valueOf(js(stb));
            assertTrue(c[1] == null ? !last.contains("keydown") : last.contains("{value:" + c[1] + "}"));
        }
        api(stb).Stop();
        config.set("external_player_send_back_key_event", true, true);
        // After Stop, a player result sends no key even with the back flag on.
        stb.onActivityResult(STB.ACTIVITY_RESULT_MX_PLAYER, Activity.RESULT_OK, null);
        assertFalse(js(stb).contains("{value:8}"));
    }

    // onPause stores the resume time (5 s back, 0 near the end); onResume seeks to it.
    @Test
    public void pauseStoresResumeTimeAndResumeSeeks() throws Exception {
        STB stb = start(MAIN);
        play(stb, URL);
        // 57 s of 60 s counts as near the end, so 0 is stored. Playback resumes from where it was,
        // past 55 s.
        ShadowLooper.idleMainLooper(57, TimeUnit.SECONDS);
        controller.pause();
        assertEquals(0, AppConfig.getInstance().getProfile().getLong("video_resume_time", -1));
        controller.resume();
        assertTrue(stb.getVideoModule().getTime() > 55000);

        play(stb, URL);
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        long time = stb.getVideoModule().getTime();
        controller.pause();
        long resumeTime = AppConfig.getInstance().getProfile().getLong("video_resume_time", -1);
        // At 30 s the stored time is 5 s earlier, for example 30000 gives 25000. Pausing also
        // stops playback.
        assertEquals(time - 5000, resumeTime);
        assertFalse(stb.getVideoModule().isPlaying());
        controller.resume();
        ShadowLooper.idleMainLooper();
        // Resume seeks to exactly the stored time and plays again.
        assertEquals(resumeTime, stb.getVideoModule().getTime());
        assertTrue(stb.getVideoModule().isPlaying());
    }

    // Each aspect-ratio item reaches the module, is saved and checked in the next menu;
    // a saved value outside 0-5 checks none.
    @Test
    public void aspectRatioMenuAppliesSavesAndChecks() throws Exception {
        STB stb = start(null);
        // Indexed by aspect mode 0 to 5, so ids[mode] is the item for that mode.
        int[] ids = {R.id.btn_aspect_ratio_auto, R.id.btn_aspect_ratio_fit_horizontal,
                R.id.btn_aspect_ratio_fit_vertical, R.id.btn_aspect_ratio_fill,
                R.id.btn_aspect_ratio_16_9, R.id.btn_aspect_ratio_4_3};
        // The order changes the mode at every step, so each check sees a value different from the
        // last one.
        for (int mode : new int[] {3, 1, 5, 2, 4, 0}) {
            stb.getMainMenu().performIdentifierAction(ids[mode], 0);
            assertEquals(mode, stb.getVideoModule().getAspectRatio());
            assertEquals(mode, AppConfig.getInstance().getPreferences().getInt("video_aspect_ratio", -1));
            MenuItem before = stb.getMainMenu().findItem(ids[mode]);
            stb.invalidateOptionsMenu();
            ShadowLooper.idleMainLooper();
            Menu menu = stb.getMainMenu();
            // Invalidating rebuilds the menu with new items, so the checked state must come from
            // the saved preference.
            assertNotSame(before, menu.findItem(ids[mode]));
            for (int i = 0; i < ids.length; i++) {
                assertEquals(i == mode, menu.findItem(ids[i]).isChecked());
            }
        }
        // 7 lies outside 0 to 5.
        AppConfig.getInstance().getPreferences().edit().putInt("video_aspect_ratio", 7).commit();
        stb.invalidateOptionsMenu();
        ShadowLooper.idleMainLooper();
        for (int id : ids) {
            assertFalse(stb.getMainMenu().findItem(id).isChecked());
        }
    }

    // The player's track lists fill the submenus; choosing an entry selects its track.
    @Test
    @Config(shadows = TrackShadow.class)
    public void trackMenusSelectTracks() throws Exception {
        STB stb = start(MAIN);
        play(stb, URL);
        Menu audio = stb.audioLangSubmenu;
        Menu subtitles = stb.subtitlesSubmenu;
        assertEquals(2, audio.size());
        assertEquals(2, subtitles.size());
        // Initially the first audio track and the first text track are checked, matching
        // TrackShadow's starting selection.
        assertTrue(item(audio, "Audio 1 (eng)").isChecked());
        assertTrue(item(subtitles, "Subtitle 1 (fra)").isChecked());
        audio.performIdentifierAction(item(audio, "Audio 2 (deu)").getItemId(), 0);
        subtitles.performIdentifierAction(item(subtitles, "Subtitle 2 (ita)").getItemId(), 0);
        // The PID is the track index: "Audio 2" is index 1 and "Subtitle 2" is index 3.
        assertEquals(1, stb.getVideoModule().getAudioPID().PID);
        assertEquals(3, stb.getVideoModule().getSubtitlePID().PID);
        assertTrue(item(audio, "Audio 2").isChecked());
        assertFalse(item(audio, "Audio 1").isChecked());
        assertTrue(item(subtitles, "Subtitle 2").isChecked());
    }

    // Selecting a cast route hands the device to the video module, with a toast.
    @Test
    public void castRouteReachesVideoModule() throws Exception {
        STB stb = start(null);
        Bundle extras = new Bundle();
        extras.putString(CastDevice.EXTRA_CAST_DEVICE, "tv");
        // Selecting a route in the cast category with a device extra is enough for STB to connect.
        new MediaRouter.RouteInfo("route", extras, CastMediaControlIntent.categoryForCast("CAST_APP_ID")).select();
        // remoteDevice is private, so it is read by reflection to prove the module holds the
        // active device.
        Field device = VideoModule.class.getDeclaredField("remoteDevice");
        device.setAccessible(true);
        assertNotNull(stb.getActiveChromecastDevice());
        assertSame(stb.getActiveChromecastDevice(), device.get(stb.getVideoModule()));
        assertEquals("Chromecast connect", ShadowToast.getTextOfLatestToast());
    }

    /** MediaPlayer with two audio (0, 1) and two timed-text (2, 3) tracks, as a stream would have. */
    @Implements(MediaPlayer.class)
    public static class TrackShadow extends ShadowMediaPlayer {
        /**
         * Selected track indices: slot 0 for audio (starts at 0) and slot 1 for text (starts at
         * 2).
         */
        private final int[] selected = {0, 2};

        @Implementation
        protected MediaPlayer.TrackInfo[] getTrackInfo() {
            String[] languages = {"eng", "deu", "fra", "ita"};
            MediaPlayer.TrackInfo[] tracks = new MediaPlayer.TrackInfo[4];
            for (int i = 0; i < 4; i++) {
                MediaFormat format = new MediaFormat();
                format.setString(MediaFormat.KEY_LANGUAGE, languages[i]);
                // The TrackInfo constructor is hidden, so it is called by reflection. Type 2 is
                // MEDIA_TRACK_TYPE_AUDIO for indices 0 and 1, and type 3 is
                // MEDIA_TRACK_TYPE_TIMEDTEXT for 2 and 3.
                tracks[i] = ReflectionHelpers.callConstructor(MediaPlayer.TrackInfo.class,
                        ClassParameter.from(int.class, i < 2 ? 2 : 3), ClassParameter.from(MediaFormat.class, format));
            }
            return tracks;
        }

        @Implementation
        protected void selectTrack(int index) {
            // Indices below 2 are audio, so they replace slot 0; the others replace slot 1.
            selected[index < 2 ? 0 : 1] = index;
        }

        @Implementation
        protected int getSelectedTrack(int type) {
            // Any other track type returns -1, meaning none selected.
            return type == 2 ? selected[0] : type == 3 ? selected[1] : -1;
        }
    }
}
