/*
 * Shows a full-screen player for a background music service and lists the tracks that can be
 * played next. onCreate reads the launch extras and picks one of three modes: a single video with
 * a related list, a local database playlist, or a remote playlist fetched page by page. Buttons
 * and the seek bar only send action intents to MusicPlayerServices. The screen then mirrors the
 * service's state through ACTION_UPDATE broadcasts, which set the title, times, seek bar, icons
 * and artwork. List data comes from a two-step YouTube Data API flow: a search or playlist request
 * collects video ids and snippets, and a videos request adds contentDetails before the rows reach
 * the adapter.
 */
package com.misatix.minecraft.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.ArrayMap;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.misatix.minecraft.R;
import com.misatix.minecraft.adapter.MusicPlayerAdapter;
import com.misatix.minecraft.network.AdsNetwork;
import com.misatix.minecraft.network.InterceptorNetwork;
import com.misatix.minecraft.network.InterfaceNetwork;
import com.misatix.minecraft.network.UtilsNetwork;
import com.misatix.minecraft.services.MusicPlayerServices;
import com.misatix.minecraft.sql.PlaylistSQL;
import com.misatix.minecraft.utils.BlurImageUtil;
import com.misatix.minecraft.utils.JUtils;
import com.misatix.minecraft.utils.PreferenceUtil;
import com.misatix.minecraft.utils.SmartUtils;

import java.util.Formatter;
import java.util.Locale;
import java.util.TreeMap;

import okhttp3.OkHttpClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * Main-thread activity. Every network callback, broadcast and Handler post in it touches the
 * fields below without locking, so they must stay on the main looper.
 */
public class MusicPlayer extends AppCompatActivity {
    private Context context;
    private ImageView thumb, background;
    private TextView titleView, time_current, time_end;
    /**
     * formatBuilder and formatter are shared by every stringForTime call. The builder is cleared
     * on each call, so a returned string must be used before the next call.
     */
    private StringBuilder formatBuilder;
    private Formatter formatter;
    private SeekBar seekBar;
    private ImageView pause, shuffle;
    private UtilsNetwork netUtils;
    private JUtils jUtils;
    private PreferenceUtil preference;
    private Handler playHandler;
    /**
     * Set only in the remote-playlist mode, so it is null in the other modes. onDestroy checks for
     * that before removing callbacks.
     */
    private Runnable loadMore;
    /**
     * duration is the track length in milliseconds from the latest broadcast, and 0 until one
     * arrives. playlist is a local database playlist id, where -1 means none.
     */
    private int duration=0, playlist=-1;
    /**
     * pageToken is the next remote playlist page, or null when there is none. currentPlaying is
     * the video id whose artwork is shown, used to avoid reloading the same thumbnail.
     */
    private String musicThumb, pageToken=null, playlistId=null, currentPlaying;
    private Resources resources;
    private MusicPlayerAdapter adapterMusicPlayer;
    private AdsNetwork adSakti;
    /**
     * Wires the views and picks one launch mode from the extras. The checks run in a fixed order,
     * so videoId wins over playlist, and playlist wins over playlistId. If none of the three is
     * given, no list is loaded and nothing is played.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.music_player);
        context = this;
        resources = getResources();
        netUtils = new UtilsNetwork(this);
        jUtils = new JUtils();
        preference = new PreferenceUtil(this);
        SmartUtils smartUtils = new SmartUtils(this);
        PlaylistSQL playlistDB = new PlaylistSQL(this);
        // Registering before the views are found is harmless. onReceive runs on the main thread,
        // so it cannot run until onCreate has returned and the view fields are set.
        initBroadcastReceiver();
        formatBuilder = new StringBuilder();
        formatter = new Formatter(formatBuilder, Locale.getDefault());
        background = findViewById(R.id.background);
        thumb =  findViewById(R.id.thumb);
        titleView =  findViewById(R.id.title);
        time_current =  findViewById(R.id.time_current);
        seekBar =  findViewById(R.id.seekBar);
        // The seek bar works in thousandths of the track. Progress 250 means a quarter of the way
        // through, whatever the duration.
        seekBar.setMax(1000);
        time_end =  findViewById(R.id.time_end);
        ImageView prev =  findViewById(R.id.prev);
        pause =  findViewById(R.id.pause);
        ImageView next =  findViewById(R.id.next);
        shuffle =  findViewById(R.id.shuffle);
        ImageView close =  findViewById(R.id.close);
        ImageView minimize =  findViewById(R.id.minimize);
        RecyclerView recyclerView =  findViewById(R.id.recyclerViews);
        LinearLayoutManager linear = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL,false);
        recyclerView.setLayoutManager(linear);
        Intent intent = getIntent();
        String videoId = intent.getStringExtra("videoId");
        playlist = intent.getIntExtra("playlist", -1);
        playlistId = intent.getStringExtra("playlistId");
        // When setplay is false, the screen is filled but no play request goes to the service.
        boolean setplay = intent.getBooleanExtra("setplay", true);
        adapterMusicPlayer = new MusicPlayerAdapter(this, context, smartUtils);
        recyclerView.setAdapter(adapterMusicPlayer);
        playHandler = new Handler();
        LinearLayout adView = findViewById(R.id.adsSupport);
        adSakti = new AdsNetwork(this);
        adSakti.smartBanner(adView);
        // Single-video mode. The related list and artwork come from the id, and playback starts
        // only if setplay allows it.
        if (videoId!=null) {
            getRelate(videoId);
            // Provisional artwork built from the id. The broadcast receiver replaces it whenever
            // the service reports a different video.
            musicThumb = "https://i.ytimg.com/vi/"+videoId+"/mqdefault.jpg";
            setThumb();
            if (setplay) {
                playVideo(videoId);
            }
        }
        else if (playlist!=-1) {
            musicThumb = null;
            defaultBG();
            playPlaylistDb(playlist);
            // The adapter is set again after the rows are added. It is the same instance that was
            // set above.
            adapterMusicPlayer.add(playlistDB.list(playlist));
            recyclerView.setAdapter(adapterMusicPlayer);
        }
        else if (playlistId!=null) {
            musicThumb = null;
            defaultBG();
            if (setplay) {
                playPlaylist(playlistId);
            }
            getPlaylist(playlistId);
            loadMore = moreRequest(playlistId);
        }
        minimize.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                minimize();
            }
        });
        // The transport buttons never change the UI themselves. Icons and times change only when
        // the service answers with an ACTION_UPDATE broadcast.
        pause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, MusicPlayerServices.class);
                intent.setAction(MusicPlayerServices.ACTION_PAUSE);
                startService(intent);
            }
        });
        shuffle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, MusicPlayerServices.class);
                intent.setAction(MusicPlayerServices.ACTION_SHUFFLE);
                startService(intent);
            }
        });
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, MusicPlayerServices.class);
                intent.setAction(MusicPlayerServices.ACTION_NEXT);
                startService(intent);
            }
        });
        prev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, MusicPlayerServices.class);
                intent.setAction(MusicPlayerServices.ACTION_PREVIOUS);
                startService(intent);
            }
        });
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags are sent, so progress set by the receiver does not loop back
                // into a seek. Nothing is sent before the first broadcast gives a non-zero
                // duration.
                if (fromUser && duration>0) {
                    // The long cast keeps duration*progress from overflowing an int for tracks
                    // longer than about 35.8 minutes (2147483 ms times 1000). For example,
                    // duration 200000 and progress 250 give 50000 ms.
                    long newposition = ((long) duration*progress)/1000;
                    Intent intent = new Intent(context, MusicPlayerServices.class);
                    intent.setAction(MusicPlayerServices.ACTION_SEEK);
                    intent.putExtra("seek", newposition);
                    startService(intent);
                    // Shows the target time at once, before the service's next broadcast confirms
                    // it. With 50000 ms the text reads "00:50".
                    time_current.setText(stringForTime((int)newposition));
                }
            }
            public void onStartTrackingTouch(SeekBar seekBar) {}
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });
        // Closing ends the screen and also tells the service to stop. Minimize, by contrast, asks
        // for the popup.
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
                Intent intent = new Intent(context, MusicPlayerServices.class);
                intent.setAction(MusicPlayerServices.ACTION_STOP);
                startService(intent);
            }
        });
    }
    /**
     * Shows the bundled background image as the thumbnail and a blurred copy behind it. This is
     * used when the mode has no single video to show.
     */
    private void defaultBG() {
        Bitmap bitmap = BitmapFactory.decodeResource(resources,
                R.drawable.background);
        thumb.setImageBitmap(bitmap);
        background.setVisibility(View.VISIBLE);
        background.setImageBitmap(new BlurImageUtil(context).blur(bitmap));
    }
    /**
     * The three play helpers send the same PLAY_VIDEO action. They differ only in the extra that
     * names what to play (videoId, playlistId or the int playlist), and each turns off the
     * service's popup.
     */
    private void playVideo(String id) {
        Intent intent = new Intent(context, MusicPlayerServices.class);
        intent.setAction(MusicPlayerServices.PLAY_VIDEO);
        intent.putExtra("videoId", id);
        intent.putExtra("showPopUp", false);
        context.startService(intent);
    }
    private void playPlaylist(String playlistId) {
        Intent intent = new Intent(context, MusicPlayerServices.class);
        intent.setAction(MusicPlayerServices.PLAY_VIDEO);
        intent.putExtra("playlistId", playlistId);
        intent.putExtra("showPopUp", false);
        context.startService(intent);
    }
    private void playPlaylistDb(int playlist) {
        Intent intent = new Intent(context, MusicPlayerServices.class);
        intent.setAction(MusicPlayerServices.PLAY_VIDEO);
        intent.putExtra("playlist", playlist);
        intent.putExtra("showPopUp", false);
        context.startService(intent);
    }
    /**
     * Fetches one page of up to 50 playlist items, keeping only items that have a snippet with
     * resourceId, thumbnails and a videoId. The kept ids go to getVideoPlaylistInfo as one
     * comma-separated list. When a response has no items, or its body or JSON is unusable,
     * pageToken stays null and paging stops.
     */
    private void getPlaylist(String playlistId) {
        String apiUrl = netUtils.googleapis()+"/youtube/v3/playlistItems?part=snippet&maxResults=50&playlistId="+playlistId+"&key="+preference.ytKey();
        if (pageToken!=null) {
            apiUrl += "&pageToken="+pageToken;
        }
        // The token is cleared once it is used. It is set again if this response has items and a
        // nextPageToken, or put back if the request fails, so that the same page is asked again.
        final String usedToken = pageToken;
        pageToken = null;
        // A new OkHttp client and Retrofit instance are built for every request. Each adds the
        // shared header params plus the User-Agent and turns off redirect following.
        TreeMap<String, String> params = netUtils.params();
        params.put("User-Agent", netUtils.ua());
        OkHttpClient.Builder httpClient = netUtils.builder();
        httpClient.addInterceptor(new InterceptorNetwork(params));
        httpClient.followRedirects(false);
        Retrofit retrofit = netUtils.retrofit(netUtils.googleapis(), httpClient);
        InterfaceNetwork netInterface = retrofit.create(InterfaceNetwork.class);
        Call<String> call = netInterface.googleapis(apiUrl);
        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(@NonNull Call<String> call, @NonNull Response<String> response) {
                try {
                    String body = netUtils.getBody(response);
                    if (body!=null) {
                        JSONObject json = new JSONObject(body);
                        if (jUtils.has(json, "items")) {
                            JSONArray items = json.getJSONArray("items");
                            if (items.length() > 0) {
                                if (jUtils.has(json, "nextPageToken")) {
                                    pageToken = json.getString("nextPageToken");
                                }
                                JSONObject jItem, snippet, resourceId;
                                StringBuilder stringBuilder = new StringBuilder();
                                String separator = "";
                                ArrayMap<String, JSONObject> map = new ArrayMap<>();
                                // The separator is empty before the first id and a comma after it,
                                // so three kept items give "a,b,c" with no leading comma.
                                for (int i=0; i<items.length(); i++) {
                                    jItem = items.getJSONObject(i);
                                    if (jUtils.has(jItem, "snippet")) {
                                        snippet = jItem.getJSONObject("snippet");
                                        if (jUtils.has(snippet, "resourceId") && jUtils.has(snippet, "thumbnails")) {
                                            resourceId = snippet.getJSONObject("resourceId");
                                            if (jUtils.has(resourceId, "videoId")) {
                                                String videoId = resourceId.getString("videoId");
                                                stringBuilder.append(separator);
                                                separator = ",";
                                                stringBuilder.append(videoId);
                                                // The map is keyed by video id. If an id repeats in
                                                // a page, the later snippet replaces the earlier one
                                                // while the id is listed twice.
                                                map.put(videoId, snippet);
                                            }
                                        }
                                    }
                                }
                                // Called whenever the page had items, even when none passed the
                                // filters. In that case the id list is an empty string.
                                getVideoPlaylistInfo(map, stringBuilder.toString());
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            @Override
            public void onFailure(@NonNull Call<String> call, @NonNull Throwable t) {
                // On failure the page is retried every 5 s for as long as the request keeps
                // failing and the screen is not finishing.
                pageToken = usedToken;
                if (!isFinishing()) {
                    playHandler.postDelayed(loadMore, 5000);
                }
            }
        });
    }
    /**
     * Adds contentDetails to the playlist rows. Each returned video gets its saved snippet
     * attached under "snippet" before it is appended to the adapter, in the order the response
     * lists them.
     */
    private void getVideoPlaylistInfo(final ArrayMap<String, JSONObject> map, String videoList) {
        String apiUrl = netUtils.googleapis() + "/youtube/v3/videos?part=contentDetails&id=" + videoList + "&key=" + preference.ytKey();
        TreeMap<String, String> params = netUtils.params();
        params.put("User-Agent", netUtils.ua());
        OkHttpClient.Builder httpClient = netUtils.builder();
        httpClient.addInterceptor(new InterceptorNetwork(params));
        httpClient.followRedirects(false);
        Retrofit retrofit = netUtils.retrofit(netUtils.googleapis(), httpClient);
        InterfaceNetwork netInterface = retrofit.create(InterfaceNetwork.class);
        Call<String> call = netInterface.googleapis(apiUrl);
        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(@NonNull Call<String> call, @NonNull Response<String> response) {
                String body = netUtils.getBody(response);
                if (body != null) {
                    try {
                        JSONObject json = new JSONObject(body);
                        if (jUtils.has(json, "items")) {
                            JSONArray items = json.getJSONArray("items");
                            for (int i = 0; i < items.length(); i++) {
                                JSONObject jVideo = items.getJSONObject(i);
                                if (jUtils.has(jVideo, "id") && jUtils.has(jVideo, "contentDetails")) {
                                    String videoId = jVideo.getString("id");
                                    JSONObject snippet = map.get(videoId);
                                    // With org.json, putting a null value removes the key. Ids
                                    // that have no saved snippet are therefore skipped by the
                                    // check below and never reach the adapter.
                                    jVideo.put("snippet", snippet);
                                    if (snippet!=null) {
                                        adapterMusicPlayer.add(jVideo, videoId);
                                    }
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // The next page is requested 5 s after this one is handled, and only while a token
                // remains and the screen is not closing. onDestroy removes any pending run.
                if (pageToken!=null && !isFinishing()) {
                    playHandler.postDelayed(loadMore, 5000);
                }
            }
            @Override
            public void onFailure(@NonNull Call<String> call, @NonNull Throwable t) {
                if (pageToken!=null && !isFinishing()) {
                    playHandler.postDelayed(loadMore, 5000);
                }
            }
        });
    }
    /**
     * Wraps the next page fetch so the Handler can post and cancel it. getPlaylist reads pageToken
     * when the runnable runs, not when it is built.
     */
    private Runnable moreRequest(final String playlistId) {
        return new Runnable() {
            @Override
            public void run() {
                getPlaylist(playlistId);
            }
        };
    }
    /**
     * Loads musicThumb as a bitmap through Glide, caching both source and result, with the bundled
     * background as placeholder. When it arrives, the thumb view shows it and a blurred copy fills
     * the background. A null or empty URL shows the bundled image instead.
     */
    private void setThumb() {
        if (musicThumb!=null && !musicThumb.isEmpty()) {
            try {
                RequestOptions requestOptions = new RequestOptions()
                        .placeholder(R.drawable.background)
                        .diskCacheStrategy(DiskCacheStrategy.ALL);
                // Glide.with throws IllegalArgumentException for an activity that is already
                // destroyed. That case, and any other such argument error, falls back to the
                // bundled image.
                Glide.with(this).asBitmap().load(musicThumb).apply(requestOptions)
                        .into(new SimpleTarget<Bitmap>() {
                            @Override
                            public void onResourceReady(@NonNull Bitmap resource, Transition<? super Bitmap> transition) {
                                thumb.setImageBitmap(resource);
                                background.setVisibility(View.VISIBLE);
                                background.setImageBitmap(new BlurImageUtil(context).blur(resource));
                            }
                        });
            } catch (IllegalArgumentException e) {
                thumb.setImageResource(R.drawable.background);
            }
        }
        else {
            thumb.setImageResource(R.drawable.background);
        }
    }
    /**
     * Searches up to 20 videos related to videoId and collects each result's id and snippet.
     * Results whose id has no videoId are skipped. Failures are ignored, leaving the current list
     * as it is.
     */
    private void getRelate(String videoId) {
        String apiUrl = netUtils.googleapis()+"/youtube/v3/search?part=snippet&maxResults=20&relatedToVideoId="+videoId+"&type=video&key="+preference.ytKey();
        TreeMap<String, String> params = netUtils.params();
        params.put("User-Agent", netUtils.ua());
        OkHttpClient.Builder httpClient = netUtils.builder();
        httpClient.addInterceptor(new InterceptorNetwork(params));
        httpClient.followRedirects(false);
        Retrofit retrofit = netUtils.retrofit(netUtils.googleapis(), httpClient);
        InterfaceNetwork netInterface = retrofit.create(InterfaceNetwork.class);
        Call<String> call = netInterface.googleapis(apiUrl);
        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(@NonNull Call<String> call, @NonNull Response<String> response) {
                try {
                    String body = netUtils.getBody(response);
                    if (body!=null) {
                        JSONObject json = new JSONObject(body);
                        if (jUtils.has(json, "items")) {
                            JSONArray items = json.getJSONArray("items");
                            if (items.length() > 0) {
                                JSONObject jItem, jId, snippet;
                                StringBuilder stringBuilder = new StringBuilder();
                                String separator = "";
                                String videoId;
                                ArrayMap<String, JSONObject> map = new ArrayMap<>();
                                for (int i=0; i<items.length(); i++) {
                                    jItem = items.getJSONObject(i);
                                    if (jUtils.has(jItem, "id") && jUtils.has(jItem, "snippet")) {
                                        jId = jItem.getJSONObject("id");
                                        if (jUtils.has(jId, "videoId")) {
                                            snippet = jItem.getJSONObject("snippet");
                                            videoId = jId.getString("videoId");
                                            stringBuilder.append(separator);
                                            separator = ",";
                                            stringBuilder.append(videoId);
                                            map.put(videoId, snippet);
                                        }
                                    }
                                }
                                // As in getPlaylist, the ids are joined with commas and the
                                // snippets are kept by id for the follow-up videos request.
                                getRelateVideo(map, stringBuilder.toString());
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            @Override
            public void onFailure(@NonNull Call<String> call, @NonNull Throwable t) {}
        });
    }
    /**
     * Same merge as getVideoPlaylistInfo, but it replaces the list instead of appending to it.
     * adapterMusicPlayer.remove() runs only when the response has an items key, so a failed or
     * empty-bodied request keeps the old rows.
     */
    private void getRelateVideo(final ArrayMap<String, JSONObject> map, String videoList) {
        String apiUrl = netUtils.googleapis()+"/youtube/v3/videos?part=contentDetails&id="+videoList+"&key="+preference.ytKey();
        TreeMap<String, String> params = netUtils.params();
        params.put("User-Agent", netUtils.ua());
        OkHttpClient.Builder httpClient = netUtils.builder();
        httpClient.addInterceptor(new InterceptorNetwork(params));
        httpClient.followRedirects(false);
        Retrofit retrofit = netUtils.retrofit(netUtils.googleapis(), httpClient);
        InterfaceNetwork netInterface = retrofit.create(InterfaceNetwork.class);
        Call<String> call = netInterface.googleapis(apiUrl);
        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(@NonNull Call<String> call, @NonNull Response<String> response) {
                String body = netUtils.getBody(response);
                if (body!=null) {
                    try {
                        JSONObject json = new JSONObject(body);
                        if (jUtils.has(json, "items")) {
                            JSONArray items = json.getJSONArray("items");
                            adapterMusicPlayer.remove();
                            for (int i = 0; i < items.length(); i++) {
                                JSONObject jVideo = items.getJSONObject(i);
                                if (jUtils.has(jVideo, "id") && jUtils.has(jVideo, "contentDetails")) {
                                    String videoId = jVideo.getString("id");
                                    JSONObject snippet = map.get(videoId);
                                    jVideo.put("snippet", snippet);
                                    if (snippet!=null) {
                                        adapterMusicPlayer.add(jVideo, videoId);
                                    }
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            @Override
            public void onFailure(@NonNull Call<String> call, @NonNull Throwable t) {}
        });
    }
    /**
     * Handles a tap on a list row. If an interstitial is shown, the tap is used up and nothing
     * plays. Otherwise, in single-video mode the service gets PLAY_RELATE and the related list is
     * reloaded for the tapped video; in either playlist mode it gets PLAY_OTHER and the list
     * stays.
     */
    public void onRelateClick(String videoId) {
        boolean popup = adSakti.showInterstitial();
        if (!popup) {
            Intent intent = new Intent(context, MusicPlayerServices.class);
            if (playlist==-1 && playlistId==null) {
                intent.setAction(MusicPlayerServices.PLAY_RELATE);
                getRelate(videoId);
            }
            else {
                intent.setAction(MusicPlayerServices.PLAY_OTHER);
            }
            intent.putExtra("videoId", videoId);
            context.startService(intent);
        }
    }
    /**
     * Mirrors the service state on screen. Every ACTION_UPDATE overwrites duration, so the seek
     * listener always scales against the latest track length.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent!=null && intent.getAction()!=null) {
                String act = intent.getAction();
                if (act.equals(MusicPlayerServices.ACTION_UPDATE)) {
                    String title = intent.getStringExtra("title");
                    duration = intent.getIntExtra("duration", 0);
                    int buffer = intent.getIntExtra("buffer", 0);
                    int positions = intent.getIntExtra("positions", 0);
                    boolean isPlaying = intent.getBooleanExtra("isPlaying", false);
                    boolean hasShuffle = intent.getBooleanExtra("hasShuffle", false);
                    String vid = intent.getStringExtra("videoId");
                    titleView.setText(title);
                    time_current.setText(stringForTime(positions));
                    time_end.setText(stringForTime(duration));
                    // Buffer is scaled by 10 onto the 0–1000 seek bar, so a value of 45 fills the
                    // secondary bar to 450.
                    seekBar.setSecondaryProgress(buffer * 10);
                    // A zero duration would divide by zero, so progress is left as it is until the
                    // length is known. With positions 50000 and duration 200000, progress becomes
                    // 250, and the long math keeps 1000*positions from overflowing.
                    if (duration > 0) {
                        long pos = 1000L*positions/duration;
                        seekBar.setProgress((int)pos);
                    }
                    // The icon shows the action that is not current: pause while playing, play
                    // while stopped.
                    if (isPlaying) {
                        pause.setImageResource(R.drawable.pause_icon);
                    }
                    else {
                        pause.setImageResource(R.drawable.play_icon);
                    }
                    if (hasShuffle) {
                        shuffle.setImageResource(R.drawable.shuffle_grey_icon);
                    }
                    else {
                        shuffle.setImageResource(R.drawable.shuffle_icon);
                    }
                    // Broadcasts repeat for the same track, so the thumbnail is reloaded only when
                    // the reported id is non-empty and differs from currentPlaying.
                    if (vid!=null && !vid.isEmpty() && (currentPlaying==null || !currentPlaying.equals(vid))) {
                        currentPlaying = vid;
                        musicThumb = "https://i.ytimg.com/vi/" + vid + "/mqdefault.jpg";
                        setThumb();
                    }
                }
            }
        }
    };
    /**
     * Listens only for ACTION_UPDATE. The matching unregister is in onDestroy.
     */
    private void initBroadcastReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(MusicPlayerServices.ACTION_UPDATE);
        registerReceiver(broadcastReceiver, intentFilter);
    }
    /**
     * Splits milliseconds into h:mm:ss, or mm:ss under an hour. For example, 3725000 ms gives
     * "1:02:05" and 65000 ms gives "01:05". Minutes wrap at 60 only because hours are printed
     * separately.
     */
    private String stringForTime(int timeMs) {
        int totalSeconds = timeMs / 1000;
        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;
        // The Formatter appends to formatBuilder, so the builder is cleared first. Without that,
        // each result would contain all the earlier ones.
        formatBuilder.setLength(0);
        return hours > 0 ? formatter.format("%d:%02d:%02d", hours, minutes, seconds).toString()
                : formatter.format("%02d:%02d", minutes, seconds).toString();
    }
    /**
     * Releases the ad view, stops receiving broadcasts and cancels any queued page fetch. Network
     * callbacks that are still in flight can still arrive, which is why they check isFinishing
     * before posting.
     */
    @Override
    public void onDestroy() {
        adSakti.onDestroy();
        unregisterReceiver(broadcastReceiver);
        if (playHandler!=null && loadMore!=null) {
            playHandler.removeCallbacks(loadMore);
        }
        super.onDestroy();
    }
    /**
     * Shared by the minimize button and Back. If an interstitial is shown, the screen stays open;
     * otherwise it closes and the service is asked to show its popup, while playback is not
     * stopped.
     */
    private void minimize() {
        boolean popup = adSakti.showInterstitial();
        if (!popup) {
            finish();
            overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
            Intent intent = new Intent(this, MusicPlayerServices.class);
            intent.setAction(MusicPlayerServices.ACTION_POPUP);
            startService(intent);
        }
    }
    @Override
    public void onBackPressed() {
        minimize();
    }
    static {
        // Runs once when the class loads, before any instance exists. It lets AppCompat inflate
        // vector drawables from resources for every view this activity creates.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }
}
