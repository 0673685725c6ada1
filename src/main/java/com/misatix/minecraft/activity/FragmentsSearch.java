/*
 * Runs a paged search through the YouTube Data API search endpoint for one result type
 * ("playlist", "video" or "channel"), using the query and/or channelId passed in the fragment
 * arguments. onCreateView picks an adapter and layout manager for that type, adds a scroll
 * listener that calls getSearch near the end of the list, then fetches the first page. Video and
 * playlist hits trigger a second request for contentDetails, which is merged with each hit's
 * snippet by id before the adapter gets it; channel hits go straight to the adapter. The fields
 * loadmore, onLoading, nextPageToken and firstPage coordinate paging between the listener and the
 * callbacks, and setAdSakti must be called before the view is created.
 */
package com.misatix.minecraft.activity;

import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.ArrayMap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.misatix.minecraft.R;
import com.misatix.minecraft.adapter.SearchChannelAdapter;
import com.misatix.minecraft.adapter.SearchPlaylistAdapter;
import com.misatix.minecraft.adapter.SearchVideoAdapter;
import com.misatix.minecraft.network.AdsNetwork;
import com.misatix.minecraft.network.InterceptorNetwork;
import com.misatix.minecraft.network.InterfaceNetwork;
import com.misatix.minecraft.network.UtilsNetwork;
import com.misatix.minecraft.utils.JUtils;
import com.misatix.minecraft.utils.LoadingUtil;
import com.misatix.minecraft.utils.PreferenceUtil;

import java.util.TreeMap;

import okhttp3.OkHttpClient;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public class FragmentsSearch extends Fragment {

    /**
     * Helpers are created in onCreateView, so getSearch and its callbacks must not run before it.
     */
    private JUtils jUtils;
    private UtilsNetwork netUtils;
    private AdsNetwork adSakti;
    private PreferenceUtil preference;

    private LoadingUtil loading;
    private View errorView;

    /**
     * Taken from the arguments; query and channelId may each be null, in which case their URL
     * parameters are left out.
     */
    private String query;
    private String channelId;
    private String type;

    private SearchVideoAdapter adapterSearchVideo;
    private SearchPlaylistAdapter adapterSearchPlaylist;
    private SearchChannelAdapter adapterSearchChannel;

    private LinearLayoutManager linear;
    private StaggeredGridLayoutManager staggeredGridLayoutManager;

    /**
     * True only when the last search response carried a nextPageToken, so scrolling stops
     * requesting pages once the API reports no more.
     */
    private boolean loadmore = false;
    /**
     * Set while any of the three requests is in flight; it keeps the scroll listeners from
     * starting another search meanwhile.
     */
    private boolean onLoading = false;
    /**
     * Holds the token for the next page only between a response and the next getSearch call, which
     * consumes and clears it.
     */
    private String nextPageToken = null;
    /**
     * Stays true until a search returns at least one item; it decides whether an empty or failed
     * response shows the error view.
     */
    private boolean firstPage = true;

    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_search, container, false);
        Resources resources = getResources();

        /** [START] UTILITY **/
        netUtils = new UtilsNetwork(getActivity());
        jUtils = new JUtils();
        preference = new PreferenceUtil(getActivity());

        /** [END] UTILITY **/

        /** [START] DEFINISI VIEW **/
        RecyclerView recyclerView = view.findViewById(R.id.recyclerViews);
        errorView = view.findViewById(R.id.error);
        ImageView progressBar = view.findViewById(R.id.progressBars);
        loading = new LoadingUtil(progressBar);

        TextView error_info = errorView.findViewById(R.id.error_info);
        error_info.setText(resources.getString(R.string.no_video_in_list));
        /** [END] DEFINISI VIEW **/

        linear = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        // Channels are laid out in a vertical staggered grid of 4 columns, the video and playlist
        // types in a single column.
        staggeredGridLayoutManager = new StaggeredGridLayoutManager(4, StaggeredGridLayoutManager.VERTICAL);

        Bundle bundle = getArguments();
        query = bundle.getString("query");
        channelId = bundle.getString("channelId");
        // Defaults to an empty string so the switch below never receives null; a type matching no
        // case attaches no adapter but still fetches.
        type = bundle.getString("type", "");

        // Without adSakti no adapter can be built, so the fragment opens ScreenPage instead of
        // searching.
        if(adSakti != null){
            switch (type){
                case "playlist":
                    adapterSearchPlaylist = new SearchPlaylistAdapter(getActivity(), adSakti);
                    recyclerView.setAdapter(adapterSearchPlaylist);
                    recyclerView.setLayoutManager(linear);
                    recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                        @Override
                        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                            super.onScrolled(recyclerView, dx, dy);
                        }

                        @Override
                        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                            // Checked only when scrolling stops, so a fling triggers at most one
                            // load. Example: first visible 40, 9 visible, 50 total gives
                            // 40+9+1=50>=50, and a page loads if one remains.
                            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                                int visibleItemCount = linear.getChildCount();
                                int totalItemCount = linear.getItemCount();
                                int pastVisibleItems = linear.findFirstVisibleItemPosition();

                                if( (pastVisibleItems + visibleItemCount + 1) >= totalItemCount) {
                                    if (loadmore && !onLoading) {
                                        getSearch();
                                    }
                                }
                            }
                        }
                    });
                    break;

                case "video":
                    adapterSearchVideo = new SearchVideoAdapter(getActivity(), adSakti);
                    recyclerView.setAdapter(adapterSearchVideo);
                    recyclerView.setLayoutManager(linear);
                    recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                        @Override
                        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                            super.onScrolled(recyclerView, dx, dy);
                        }

                        @Override
                        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                                int visibleItemCount = linear.getChildCount();
                                int totalItemCount = linear.getItemCount();
                                int pastVisibleItems = linear.findFirstVisibleItemPosition();

                                // Same threshold as the playlist branch: the next page loads once
                                // the last item is within one row of being visible.
                                if( (pastVisibleItems + visibleItemCount + 1) >= totalItemCount) {
                                    if (loadmore && !onLoading) {
                                        getSearch();
                                    }
                                }
                            }
                        }
                    });
                    break;

                case "channel":
                    adapterSearchChannel = new SearchChannelAdapter(getActivity(), adSakti);
                    recyclerView.setLayoutManager(staggeredGridLayoutManager);
                    recyclerView.setAdapter(adapterSearchChannel);

                    recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                        @Override
                        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                            super.onScrolled(recyclerView, dx, dy);
                        }

                        @Override
                        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                            // Unlike the list branches this runs on every scroll state change, not
                            // only when idle.
                            int visibleItemCount = staggeredGridLayoutManager.getChildCount();
                            int totalItemCount = staggeredGridLayoutManager.getItemCount();
                            int pastVisibleItems = 0;

                            // Only the first span's position is used as the count of items
                            // scrolled past.
                            int[] firstPosition = staggeredGridLayoutManager.findFirstVisibleItemPositions(null);
                            if(firstPosition != null && firstPosition.length > 0){
                                pastVisibleItems = firstPosition[0];
                            }

                            // The margin here is 10 items because each row holds 4. Example: first
                            // visible 30, 12 visible, 50 total gives 30+12+10=52>=50, which
                            // triggers a load.
                            if( (pastVisibleItems + visibleItemCount + 10) >= totalItemCount){
                                if (loadmore && !onLoading) {
                                    getSearch();
                                }
                            }

                        }
                    });
                    break;
            }
            // Loads the first page once setup is done; nextPageToken is still null here, so no
            // pageToken is sent.
            getSearch();

        }else{

            Intent intent = new Intent(getActivity(), ScreenPage.class);
            startActivity(intent);

        }

        return view;
    }

    /**
     * Builds the search URL from the current type, query, channelId and page token, then sends it
     * asynchronously. The response callback parses the items by type and hands video and playlist
     * ids to the detail requests.
     */
    private void getSearch(){

        loading.show();
        onLoading = true;

        // Each page asks for up to 50 results of the chosen type, using the API key from
        // PreferenceUtil.
        String search_url = netUtils.googleapis()+"/youtube/v3/search?part=snippet&maxResults=50&type="+type+"&key="+preference.ytKey();

        if(query != null){
            // The query is URL-encoded so spaces and symbols survive; channelId is appended as it
            // stands.
            search_url += "&q="+Uri.encode(query);
        }

        if(channelId != null){
            search_url += "&channelId="+channelId;
        }

        if(nextPageToken != null){
            search_url += "&pageToken="+nextPageToken;
        }
        // Cleared after use so that a response without a nextPageToken leaves paging stopped
        // instead of reusing the old token.
        nextPageToken = null;

        // The User-Agent entry is added to the params map that InterceptorNetwork receives for
        // this client.
        TreeMap<String, String> params = netUtils.params();
        params.put("User-Agent", netUtils.ua());

        OkHttpClient.Builder httpClient = netUtils.builder();
        httpClient.addInterceptor(new InterceptorNetwork(params));
        // With redirects disabled, a redirect response is passed to getBody as it stands.
        httpClient.followRedirects(false);

        // Retrofit is built with the googleapis base, while the call below passes the full search
        // URL.
        Retrofit retrofit = netUtils.retrofit(netUtils.googleapis(), httpClient);
        InterfaceNetwork netInterface = retrofit.create(InterfaceNetwork.class);

        Call<String> call = netInterface.googleapis(search_url);
        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(@NonNull Call<String> call, @NonNull Response<String> response) {
                loading.hide();
                onLoading = false;

                // Assumes an empty result and no further pages until the body proves otherwise, so
                // a parse failure also ends paging.
                boolean dataKosong = true;
                loadmore = false;

                try {

                    String body = netUtils.getBody(response);

                    if(body != null){
                        JSONObject json = new JSONObject(body);

                        if(jUtils.has(json, "items")){

                            JSONArray array = json.getJSONArray("items");
                            // firstPage is cleared only for a non-empty page, so an empty first
                            // response still shows the error view below.
                            if(array.length() > 0){

                                dataKosong = false;
                                firstPage = false;

                                if(jUtils.has(json, "nextPageToken")){
                                    nextPageToken = json.getString("nextPageToken");
                                    loadmore = true;
                                }

                                if(StringUtils.equals(type, "video")){

                                    // Ids are joined with a comma. separator starts empty, so for ids
                                    // a, b, c the list reads "a,b,c" with no leading comma.
                                    StringBuilder listVideoID = new StringBuilder();
                                    String separator = "";

                                    // Maps each video id to its search snippet so getVideoInfo can
                                    // match detail items back to their snippet.
                                    ArrayMap<String, JSONObject> listVideoSnippet = new ArrayMap<>();

                                    for (int i=0; i < array.length(); i++){

                                        JSONObject data = array.getJSONObject(i);

                                        // Items without an id object, without a snippet or without
                                        // a videoId are skipped and never reach the adapter.
                                        if(jUtils.has(data, "id") && jUtils.has(data, "snippet")){

                                            JSONObject id = data.getJSONObject("id");

                                            if(jUtils.has(id, "videoId")){

                                                JSONObject snippet = data.getJSONObject("snippet");

                                                String videoId = id.getString("videoId");

                                                listVideoID.append(separator).append(videoId);
                                                separator = ",";
                                                listVideoSnippet.put(videoId, snippet);
                                            }
                                        }
                                    }

                                    // Videos are not added here; they reach the adapter only after
                                    // getVideoInfo fetches their contentDetails.
                                    getVideoInfo(listVideoSnippet, listVideoID.toString());

                                }else if(StringUtils.equals(type, "playlist")){

                                    // Same comma join and id-to-snippet map as for videos, keyed
                                    // by playlistId.
                                    StringBuilder listPlayListID = new StringBuilder();
                                    String separator = "";

                                    ArrayMap<String, JSONObject> listPlayListSnippet = new ArrayMap<>();

                                    for (int i=0; i < array.length(); i++){

                                        JSONObject data = array.getJSONObject(i);

                                        if(jUtils.has(data, "id") && jUtils.has(data, "snippet")){

                                            JSONObject id = data.getJSONObject("id");

                                            if(jUtils.has(id, "playlistId")){

                                                String playlistId = id.getString("playlistId");

                                                JSONObject snippet = data.getJSONObject("snippet");

                                                listPlayListID.append(separator).append(playlistId);
                                                separator = ",";
                                                listPlayListSnippet.put(playlistId, snippet);
                                            }
                                        }
                                    }

                                    // Like videos, playlists reach the adapter only after the
                                    // details request returns.
                                    getPlaylistInfo(listPlayListSnippet, listPlayListID.toString());

                                }else if(StringUtils.equals(type, "channel")){

                                    for (int i=0; i < array.length(); i++){

                                        JSONObject data = array.getJSONObject(i);

                                        if(jUtils.has(data, "id")){

                                            JSONObject id = data.getJSONObject("id");

                                            if(jUtils.has(id, "channelId")){

                                                String channelId = id.getString("channelId");
                                                // Channel results need no second request, so the raw
                                                // search item is added with its channelId.
                                                adapterSearchChannel.add(data, channelId);

                                            }
                                        }
                                    }

                                }
                            }
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // The error view is shown only if nothing has loaded yet; an empty later page
                // leaves the existing list visible.
                if(dataKosong && firstPage){
                    errorView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onFailure(@NonNull Call<String> call, @NonNull Throwable t) {
                loading.hide();
                onLoading = false;
                loadmore = false;

                // A failure after at least one page has loaded only stops paging, leaving the list
                // as it is.
                if (firstPage) {
                    errorView.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Fetches contentDetails for a comma-joined list of up to 50 video ids and adds each video to
     * the adapter with its search snippet attached under "snippet". It sets onLoading again so
     * that no further page is requested while the details load.
     */
    private void getVideoInfo(final ArrayMap<String, JSONObject> snippetList, final String listVideoId){
        onLoading = true;
        loading.show();

        // The ids are joined by commas so a single request covers the whole page.
        String getUrl = netUtils.googleapis() + "/youtube/v3/videos?part=contentDetails&id="+listVideoId+"&key="+preference.ytKey();

        TreeMap<String, String> params = netUtils.params();
        params.put("User-Agent", netUtils.ua());

        OkHttpClient.Builder httpClient = netUtils.builder();
        httpClient.addInterceptor(new InterceptorNetwork(params));
        httpClient.followRedirects(false);

        Retrofit retrofit = netUtils.retrofit(netUtils.googleapis(), httpClient);
        InterfaceNetwork netInterface = retrofit.create(InterfaceNetwork.class);

        Call<String> call = netInterface.googleapis(getUrl);
        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(@NonNull Call<String> call, @NonNull Response<String> response) {
                loading.hide();
                // onLoading is cleared before parsing, so the scroll listener can load the next
                // page as soon as the details arrive.
                onLoading = false;

                String body = netUtils.getBody(response);
                if(body != null){
                    try {
                        JSONObject json = new JSONObject(body);

                        if(jUtils.has(json, "items")){

                            JSONArray items = json.getJSONArray("items");
                            for (int i=0; i < items.length(); i++) {

                                JSONObject dataVideo = items.getJSONObject(i);

                                if (jUtils.has(dataVideo, "id") && jUtils.has(dataVideo, "contentDetails")) {

                                    String videoId = dataVideo.getString("id");
                                    // Matches the detail item to its search hit by id; a video
                                    // whose id is not in the map yields null here.
                                    JSONObject dataSnippet = snippetList.get(videoId);
                                    dataVideo.put("snippet", dataSnippet);

                                    // Only videos that have a snippet are added, so the adapter
                                    // always receives both parts.
                                    if(dataSnippet != null){
                                        adapterSearchVideo.add(dataVideo, videoId);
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
            public void onFailure(@NonNull Call<String> call, @NonNull Throwable t) {
                onLoading = false;
                loading.hide();
            }
        });

    }

    /**
     * Same pattern as getVideoInfo for playlists: one contentDetails request for the joined ids,
     * then each detail item is merged with its snippet and added to the playlist adapter.
     */
    private void getPlaylistInfo(final ArrayMap<String, JSONObject> snippetList, String listPlayList){
        onLoading = true;
        loading.show();

        // Requests contentDetails from the playlists endpoint with the ids joined by commas, as
        // the video request does.
        String getUrl = netUtils.googleapis() + "/youtube/v3/playlists?part=contentDetails&id="+listPlayList+"&key="+preference.ytKey();

        TreeMap<String, String> params = netUtils.params();
        params.put("User-Agent", netUtils.ua());

        OkHttpClient.Builder httpClient = netUtils.builder();
        httpClient.addInterceptor(new InterceptorNetwork(params));
        httpClient.followRedirects(false);

        Retrofit retrofit = netUtils.retrofit(netUtils.googleapis(), httpClient);
        InterfaceNetwork netInterface = retrofit.create(InterfaceNetwork.class);

        Call<String> call = netInterface.googleapis(getUrl);
        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(@NonNull Call<String> call, @NonNull Response<String> response) {
                loading.hide();
                onLoading = false;

                String body = netUtils.getBody(response);
                if(body != null){
                    try {
                        JSONObject json = new JSONObject(body);

                        if(jUtils.has(json, "items")){

                            JSONArray items = json.getJSONArray("items");

                            for (int i=0; i < items.length(); i++) {

                                JSONObject dataPlayList = items.getJSONObject(i);

                                if (jUtils.has(dataPlayList, "id") && jUtils.has(dataPlayList, "contentDetails")) {

                                    String playlistId = dataPlayList.getString("id");
                                    // Looks up the search snippet for this playlist by its id in
                                    // the map built during the search step.
                                    JSONObject dataSnippet = snippetList.get(playlistId);
                                    dataPlayList.put("snippet", dataSnippet);
                                    // Unlike the video path, the playlist is added whether or not
                                    // a snippet was found.
                                    adapterSearchPlaylist.add(dataPlayList, playlistId);

                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            // On failure only the loading state is cleared; no playlists are added, and the next
            // scroll can request the following page.
            @Override
            public void onFailure(Call<String> call, Throwable t) {
                loading.hide();
                onLoading = false;
            }
        });

    }

    /**
     * Must be set before onCreateView runs; otherwise the fragment opens ScreenPage and performs
     * no search.
     */
    public void setAdSakti(AdsNetwork adSakti) {
        this.adSakti = adSakti;
    }

}
