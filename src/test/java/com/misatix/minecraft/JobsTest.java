/*
 * Runs the app end to end under Robolectric. Screens and services start for real, and every
 * YouTube request goes to a local YoutubeServer, because setUp() writes its URL into the
 * googleapis and ytWeb settings that PreferenceUtil reads. Network work finishes on background
 * threads, so tests poll with waitFor(), which keeps the main looper moving until a condition
 * holds. List screens share the recyclerViews id, which rows() and tapRow() rely on. Music service
 * tests collect ACTION_UPDATE broadcasts in updates through play().
 */
package com.misatix.minecraft;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.misatix.minecraft.activity.Channel;
import com.misatix.minecraft.activity.Favorites;
import com.misatix.minecraft.activity.MusicPlayer;
import com.misatix.minecraft.activity.ScreenPage;
import com.misatix.minecraft.activity.Video;
import com.misatix.minecraft.activity.YoutubePlay;
import com.misatix.minecraft.services.MusicPlayerServices;
import com.misatix.minecraft.services.VideoPlayServices;
import com.misatix.minecraft.sql.DownloadSQL;
import com.misatix.minecraft.sql.FavoriteSQL;
import com.misatix.minecraft.sql.MainPlayListSQL;
import com.misatix.minecraft.sql.PlaylistSQL;
import com.misatix.minecraft.stub.YoutubeServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Each job of the app run through its real screens and services against the YouTube stand-in. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    /**
     * A new server is started in setUp() and stopped in tearDown(), so each test talks to its own.
     */
    private YoutubeServer server;
    private Application app;
    /**
     * Holds every ACTION_UPDATE broadcast seen by the receivers that play() registers, in arrival
     * order; lastUpdate() reads the newest.
     */
    private final List<Intent> updates = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = YoutubeServer.start();
        app = RuntimeEnvironment.getApplication();
        // Grants INTERNET on the shadow application before any screen starts its requests.
        shadowOf(app).grantPermissions(android.Manifest.permission.INTERNET);
        // commit() writes synchronously, so the server URL is in place before any screen reads the
        // settings.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("googleapis", server.url()).putString("ytWeb", server.url()).commit();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Runs the main looper and the clock until the condition holds (background HTTP and players included). */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Uses a 20 s real-time limit; fail() throws and ends the test.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            // Each round advances the main looper's clock by 10 ms, running posted tasks and
            // delayed tasks that have come due, then sleeps 5 ms of real time so background
            // threads can make progress.
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(5);
        }
    }

    private static int rows(Activity activity) {
        RecyclerView list = activity.findViewById(R.id.recyclerViews);
        // Stays zero until the screen sets an adapter, so waitFor can poll before the first page
        // arrives.
        return list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static Intent tapRow(Activity activity, int n) {
        RecyclerView list = activity.findViewById(R.id.recyclerViews);
        // Scrolling first gives the row a view holder; findViewHolderForAdapterPosition returns
        // null for rows that are not laid out.
        list.scrollToPosition(n);
        shadowOf(getMainLooper()).idle();
        list.findViewHolderForAdapterPosition(n).itemView.performClick();
        // Idling runs the click's work, so any activity it starts is recorded.
        shadowOf(getMainLooper()).idle();
        // Returns null when the click started no activity.
        return shadowOf(activity).getNextStartedActivity();
    }

    private ScreenPage search(String query, int button) throws Exception {
        // setup() runs create, start and resume, so the search views exist before the query is
        // typed.
        ScreenPage page = Robolectric.buildActivity(ScreenPage.class).setup().get();
        ((EditText) page.findViewById(R.id.query)).setText(query);
        // button picks the kind of search: video, playlist or channel.
        page.findViewById(button).performClick();
        shadowOf(getMainLooper()).idle();
        return page;
    }

    @Test
    public void searchPagesOnScrollAndOpensEachKindOfResult() throws Exception {
        final ScreenPage page = search("piano", R.id.search_video);
        // The first page fills 50 rows.
        waitFor(() -> rows(page) == 50);
        RecyclerView list = page.findViewById(R.id.recyclerViews);
        list.scrollToPosition(49);
        shadowOf(getMainLooper()).idle();
        // setScrollState is private. Moving the list from DRAGGING to IDLE while the last row is
        // shown drives the scroll listener that asks for the next page.
        Method state = RecyclerView.class.getDeclaredMethod("setScrollState", int.class);
        state.setAccessible(true);
        state.invoke(list, RecyclerView.SCROLL_STATE_DRAGGING);
        state.invoke(list, RecyclerView.SCROLL_STATE_IDLE);
        // 64 rows means the second page added 14 to the first 50.
        waitFor(() -> rows(page) == 64);
        Intent video = tapRow(page, 0);
        assertEquals(Video.class.getName(), video.getComponent().getClassName());
        assertNotNull(video.getStringExtra("videoId"));

        final ScreenPage playlists = search("music", R.id.search_playlist);
        waitFor(() -> rows(playlists) == 3);
        // Tapping a playlist result starts MusicPlayer with a playlistId; a channel result, below,
        // starts Channel with a channelId.
        Intent player = tapRow(playlists, 0);
        assertEquals(MusicPlayer.class.getName(), player.getComponent().getClassName());
        assertTrue(player.getStringExtra("playlistId").startsWith("PL"));

        final ScreenPage channels = search("music", R.id.search_channel);
        waitFor(() -> rows(channels) == 3);
        Intent channel = tapRow(channels, 0);
        assertEquals(Channel.class.getName(), channel.getComponent().getClassName());
        assertTrue(channel.getStringExtra("channelId").startsWith("UC"));

        // Builds the Channel screen from the very intent the tap produced, then waits for its list
        // and title.
        Channel screen = Robolectric.buildActivity(Channel.class, channel).setup().get();
        waitFor(() -> rows(screen) > 0);
        assertTrue(screen.getSupportActionBar().getTitle().length() > 0);

        // the query reaches the API whole, "&" included
        final ScreenPage both = search("piano & synth", R.id.search_video);
        waitFor(() -> rows(both) == 1);
    }

    @Test
    public void emptyFirstSearchPageShowsTheError() throws Exception {
        final ScreenPage page = search("nothing matches this", R.id.search_video);
        // An empty first page is reported through the error view, with no rows in the list.
        waitFor(() -> page.findViewById(R.id.error).getVisibility() == View.VISIBLE);
        assertEquals(app.getString(R.string.no_video_in_list), text(page, R.id.error_info));
        assertEquals(0, rows(page));
    }

    private Video openVideo(String videoId) throws Exception {
        Intent intent = new Intent(app, Video.class).putExtra("videoId", videoId);
        final Video video = Robolectric.buildActivity(Video.class, intent).setup().get();
        // Waits until the available-formats text is visible and the list has rows.
        waitFor(() -> video.findViewById(R.id.available).getVisibility() == View.VISIBLE && rows(video) > 0);
        return video;
    }

    @Test
    public void videoShowsDetailsAndFormatsAndSavesAFavoriteThatFavoritesLists() throws Exception {
        Video video = openVideo("ndSunset001");
        assertEquals("Sunset Boulevard - synthwave mix", text(video, R.id.videoTitle));
        assertEquals("Night Drive Radio", text(video, R.id.channel));
        // Each available format shows its itag in parentheses; 18 and 140 must both be listed.
        assertTrue(text(video, R.id.available).contains("(18)"));
        assertTrue(text(video, R.id.available).contains("(140)"));
        assertEquals(3, rows(video));

        // The first tap stores the favorite; the second finds it already stored and shows the
        // exists message instead.
        video.findViewById(R.id.add_favorite).performClick();
        assertEquals(app.getString(R.string.view_video_add_fav_success), ShadowToast.getTextOfLatestToast());
        video.findViewById(R.id.add_favorite).performClick();
        assertEquals(app.getString(R.string.view_video_add_fav_exists), ShadowToast.getTextOfLatestToast());

        Favorites favorites = Robolectric.buildActivity(Favorites.class).setup().get();
        // The stored favorite comes back as the only row, and tapping it opens the same videoId.
        assertEquals(1, rows(favorites));
        Intent open = tapRow(favorites, 0);
        assertEquals("ndSunset001", open.getStringExtra("videoId"));

        // format types without codecs are listed all the same
        Video plain = openVideo("kbBread0003");
        assertTrue(text(plain, R.id.available).contains("(18)"));
    }

    @Test
    public void videoFallsBackToVideoInfoAndDownloadsAScrambledFormat() throws Exception {
        // This video must list itag 22 among its formats.
        Video video = openVideo("ndMidnight4");
        assertTrue(text(video, R.id.available).contains("(22)"));
        video.findViewById(R.id.share).performClick();
        shadowOf(getMainLooper()).idle();
        // the share dialog's first format goes to Android's chooser
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        // Picks the first item of the share menu.
        shadowOf(menu.getListView()).performItemClick(0);
        shadowOf(getMainLooper()).idle();
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(app).getNextStartedActivity().getAction());

        com.github.clans.fab.FloatingActionMenu menuFab = video.findViewById(R.id.optionMenu);
        // Clicks the option-menu button whose label is the download string.
        for (int i = 0; i < menuFab.getChildCount(); i++) {
            View child = menuFab.getChildAt(i);
            if (child instanceof com.github.clans.fab.FloatingActionButton && app.getString(R.string.view_video_download)
                    .equals(((com.github.clans.fab.FloatingActionButton) child).getLabelText())) {
                child.performClick();
            }
        }
        shadowOf(getMainLooper()).idle();
        AlertDialog formats = (AlertDialog) ShadowDialog.getLatestDialog();
        // The formats list must be a new dialog, not the share menu again.
        assertFalse(formats == menu);
        // Choosing the first format starts DownloadUtils.download on a background thread.
        shadowOf(formats.getListView()).performItemClick(0);
        final DownloadSQL downloads = new DownloadSQL(app);
        // DownloadSQL gains a row only after the whole file is written, so a non-null dlid means
        // the download finished.
        waitFor(() -> downloads.dlid("ndMidnight4") != null);
        File file = new File(downloads.file(downloads.dlid("ndMidnight4")));
        byte[] head = new byte[4];
        new FileInputStream(file).read(head);
        // The first four bytes of the written file must be the ASCII letters RIFF.
        assertEquals("RIFF", new String(head, "US-ASCII"));
    }

    @Test
    public void unknownVideoShowsTheErrorAndOfflineShowsTheDialog() throws Exception {
        Intent intent = new Intent(app, Video.class).putExtra("videoId", "noSuchVideo");
        final Video video = Robolectric.buildActivity(Video.class, intent).setup().get();
        waitFor(() -> video.findViewById(R.id.error).getVisibility() == View.VISIBLE);
        // The error text names the requested id.
        assertEquals(app.getString(R.string.view_video_error_id, "noSuchVideo"), text(video, R.id.error_info));

        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the app treats itself as offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        Favorites favorites = Robolectric.buildActivity(Favorites.class).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(favorites.isFinishing());
    }

    @Test
    public void playerFillsItsListInEachMode() throws Exception {
        Intent single = new Intent(app, MusicPlayer.class).putExtra("videoId", "ndSunset001");
        final MusicPlayer related = Robolectric.buildActivity(MusicPlayer.class, single).setup().get();
        // A single videoId fills the list with 3 rows, and the service is started with that id.
        waitFor(() -> rows(related) == 3);
        assertEquals("ndSunset001", shadowOf(app).getNextStartedService().getStringExtra("videoId"));
        tapRow(related, 0);
        // Tapping a row asks the service for PLAY_RELATE.
        assertEquals(MusicPlayerServices.PLAY_RELATE, shadowOf(app).getNextStartedService().getAction());

        // A stored playlist with two videos is read from the database without waiting, so the rows
        // exist right after setup.
        int id = new MainPlayListSQL(app).create("mine");
        PlaylistSQL playlistDB = new PlaylistSQL(app);
        playlistDB.add(id, "psScales002", "Scales", "", "PT1M15S", "UCpianoStudio", "Piano Studio");
        playlistDB.add(id, "psChords003", "Chords", "", "PT2M", "UCpianoStudio", "Piano Studio");
        Intent stored = new Intent(app, MusicPlayer.class).putExtra("playlist", id);
        MusicPlayer storedPlayer = Robolectric.buildActivity(MusicPlayer.class, stored).setup().get();
        assertEquals(2, rows(storedPlayer));
        // The service gets the stored playlist's int id under the playlist extra, where -1 means
        // the extra is missing.
        assertEquals(id, shadowOf(app).getNextStartedService().getIntExtra("playlist", -1));

        Intent remote = new Intent(app, MusicPlayer.class).putExtra("playlistId", "PLpianoCourse");
        final MusicPlayer remotePlayer = Robolectric.buildActivity(MusicPlayer.class, remote).setup().get();
        // 50 rows come from the first page, then 62 once the second page adds 12.
        waitFor(() -> rows(remotePlayer) == 50);
        waitFor(() -> rows(remotePlayer) == 62);

        // Sends the kind of update the service broadcasts: 60000 ms into a 240000 ms track.
        Intent update = new Intent(MusicPlayerServices.ACTION_UPDATE).putExtra("title", "Now playing")
                .putExtra("duration", 240000).putExtra("positions", 60000).putExtra("isPlaying", true);
        app.sendBroadcast(update);
        shadowOf(getMainLooper()).idle();
        assertEquals("Now playing", text(remotePlayer, R.id.title));
        // A position of 60000 ms shows as 01:00.
        assertEquals("01:00", text(remotePlayer, R.id.time_current));
        // 60000 of 240000 ms is a quarter, which the seek bar shows as progress 250.
        assertEquals(250, ((android.widget.SeekBar) remotePlayer.findViewById(R.id.seekBar)).getProgress());
    }

    private MusicPlayerServices play(Intent intent) {
        // Registered before the service starts, so its first broadcasts are captured.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent update) {
                updates.add(update);
            }
        }, new IntentFilter(MusicPlayerServices.ACTION_UPDATE));
        ServiceController<MusicPlayerServices> controller = Robolectric.buildService(MusicPlayerServices.class, intent);
        // Runs onCreate, then onStartCommand with flags 0 and start id 1.
        return controller.create().startCommand(0, 1).get();
    }

    private Intent lastUpdate() {
        // Throws IndexOutOfBoundsException while updates is empty.
        return updates.get(updates.size() - 1);
    }

    @Test
    public void musicServicePlaysAVideoWithThePopupAndNotification() throws Exception {
        Intent intent = new Intent(app, MusicPlayerServices.class).setAction(MusicPlayerServices.PLAY_VIDEO)
                .putExtra("videoId", "ndMidnight4").putExtra("showPopUp", true);
        MusicPlayerServices service = play(intent);
        // Playback has begun once an update reports the 240000 ms duration and isPlaying.
        waitFor(() -> lastUpdate().getIntExtra("duration", 0) == 240000 && lastUpdate().getBooleanExtra("isPlaying", false));
        assertEquals("Midnight Highway", lastUpdate().getStringExtra("title"));
        WindowManager windowManager = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        ShadowWindowManagerImpl windows = Shadow.extract(windowManager);
        // showPopUp adds exactly one view to the window manager.
        assertEquals(1, windows.getViews().size());
        // The service runs in the foreground, with the track title in its notification.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Midnight Highway", notification.extras.getString(Notification.EXTRA_TITLE));

        // Advancing the clock by 30 s must move the reported position to at least 30000 ms.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertTrue(lastUpdate().getIntExtra("positions", 0) >= 30000);
        Intent pause = new Intent(app, MusicPlayerServices.class).setAction(MusicPlayerServices.ACTION_PAUSE);
        // Later commands go straight to onStartCommand on the same service instance, with rising
        // start ids.
        service.onStartCommand(pause, 0, 2);
        shadowOf(getMainLooper()).idle();
        assertFalse(lastUpdate().getBooleanExtra("isPlaying", true));

        service.onStartCommand(new Intent(MusicPlayerServices.ACTION_STOP), 0, 3);
        // ACTION_STOP removes the popup, and the service stops itself.
        assertEquals(0, windows.getViews().size());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void musicServiceMovesOnAtTheEndOfATrackInAPlaylist() throws Exception {
        int id = new MainPlayListSQL(app).create("mine");
        PlaylistSQL playlistDB = new PlaylistSQL(app);
        // Durations are left empty here; the 75000 ms checked later comes from playback, not from
        // this table.
        playlistDB.add(id, "pianoLes001", "Lesson 1", "", "", "", "");
        playlistDB.add(id, "psScales002", "Scales", "", "", "", "");
        Intent intent = new Intent(app, MusicPlayerServices.class).setAction(MusicPlayerServices.PLAY_VIDEO)
                .putExtra("playlist", id);
        play(intent);
        waitFor(() -> "pianoLes001".equals(lastUpdate().getStringExtra("videoId"))
                && lastUpdate().getIntExtra("duration", 0) > 0);
        // Advancing by the first track's duration plays it to the end, which must start the next
        // stored video.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(lastUpdate().getIntExtra("duration", 0)));
        waitFor(() -> "psScales002".equals(lastUpdate().getStringExtra("videoId"))
                && lastUpdate().getIntExtra("duration", 0) == 75000);
    }

    @Test
    public void musicServiceLeavesTheLastPlaylistBehindOnANewRequest() throws Exception {
        MusicPlayerServices service = play(new Intent(app, MusicPlayerServices.class)
                .setAction(MusicPlayerServices.PLAY_VIDEO).putExtra("playlistId", "PLpianoCourse"));
        // The empty check keeps lastUpdate() from throwing before the first broadcast.
        waitFor(() -> !updates.isEmpty() && "psScales002".equals(lastUpdate().getStringExtra("videoId")));
        // its second page is still to come; the next playlist starts from its own first page
        service.onStartCommand(new Intent(MusicPlayerServices.PLAY_VIDEO).putExtra("playlistId", "PLnightDrive"), 0, 2);
        waitFor(() -> "ndSunset001".equals(lastUpdate().getStringExtra("videoId")));
        // a playlist page that answers after a single video was asked for is dropped
        service.onStartCommand(new Intent(MusicPlayerServices.PLAY_VIDEO).putExtra("playlistId", "PLpianoCourse"), 0, 3);
        service.onStartCommand(new Intent(MusicPlayerServices.PLAY_VIDEO).putExtra("videoId", "ndMidnight4"), 0, 4);
        waitFor(() -> lastUpdate().getIntExtra("duration", 0) == 240000);
        // The last update must be for ndMidnight4, not for a video from the PLpianoCourse page
        // that answered later.
        assertEquals("ndMidnight4", lastUpdate().getStringExtra("videoId"));
    }

    @Test
    public void videoPopupAndVideoScreenPlayTheEmbedPage() throws Exception {
        Intent intent = new Intent(app, VideoPlayServices.class).setAction(VideoPlayServices.PLAY_VIDEO)
                .putExtra("videoId", "ndSunset001");
        // Starting VideoPlayServices with PLAY_VIDEO shows the popup window.
        VideoPlayServices service = Robolectric.buildService(VideoPlayServices.class, intent).create().startCommand(0, 1).get();
        ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        assertEquals(1, windows.getViews().size());
        WebView popup = windows.getViews().get(0).findViewById(R.id.webView);
        // The popup WebView loads the server's embed page for the video, with autoplay=1.
        assertEquals(server.url() + "/embed/ndSunset001?autoplay=1", shadowOf(popup).getLastLoadedUrl());
        // It also sends ACTION_STOP to MusicPlayerServices, so music stops while the video plays.
        assertEquals(MusicPlayerServices.ACTION_STOP, shadowOf(app).getNextStartedService().getAction());
        // CLOSE_VIDEO removes the popup window.
        service.onStartCommand(new Intent(VideoPlayServices.CLOSE_VIDEO), 0, 2);
        assertEquals(0, windows.getViews().size());

        Intent screen = new Intent(app, YoutubePlay.class).putExtra("videoId", "ndSunset001");
        YoutubePlay play = Robolectric.buildActivity(YoutubePlay.class, screen).setup().get();
        // YoutubePlay's content is a WebView set as the first child of the content frame.
        WebView web = (WebView) ((android.view.ViewGroup) play.findViewById(android.R.id.content)).getChildAt(0);
        // Checks only that the loaded URL begins with the embed path for the video.
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith(server.url() + "/embed/ndSunset001"));
    }
}
