package com.misatix.minecraft.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import com.misatix.minecraft.utils.PreferenceUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.scalars.ScalarsConverterFactory;

/** Network helpers: connectivity, base URLs, headers, the HTTP client and query-string decoding. */
public class UtilsNetwork {
    private Context context;
    private PreferenceUtil preference;

    public UtilsNetwork(Context context) {
        this.context = context;
        preference = new PreferenceUtil(context);
    }

    public boolean isOnline() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    public String googleapis() {
        return preference.googleapis();
    }

    public String ytWeb() {
        return preference.ytWeb();
    }

    public TreeMap<String, String> params() {
        TreeMap<String, String> params = new TreeMap<>();
        params.put("Accept", "*/*");
        params.put("Accept-Language", "en-US,en;q=0.9");
        return params;
    }

    public String ua() {
        return "Mozilla/5.0 (Linux; Android 9; Pixel 2) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/70.0.3538.110 Mobile Safari/537.36";
    }

    public String wUa() {
        return "Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:63.0) Gecko/20100101 Firefox/63.0";
    }

    public OkHttpClient.Builder builder() {
        return new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS);
    }

    public Retrofit retrofit(String baseUrl, OkHttpClient.Builder builder) {
        final Handler handler = new Handler(Looper.getMainLooper());
        return new Retrofit.Builder()
                .baseUrl(baseUrl.endsWith("/") ? baseUrl : baseUrl + "/")
                .client(builder.build())
                .addConverterFactory(ScalarsConverterFactory.create())
                .callbackExecutor(new Executor() {
                    @Override
                    public void execute(Runnable runnable) {
                        handler.post(runnable);
                    }
                })
                .build();
    }

    public String getBody(Response<String> response) {
        return response != null && response.isSuccessful() ? response.body() : null;
    }

    public String decode(String value) {
        return urldecode(value);
    }

    public String urldecode(String value) {
        if (value == null) {
            return null;
        }
        try {
            return URLDecoder.decode(value, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return null;
        }
    }

    public Map<String, String> map(String query) {
        Map<String, String> map = new LinkedHashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                int i = pair.indexOf('=');
                if (i > 0) {
                    map.put(pair.substring(0, i), pair.substring(i + 1));
                }
            }
        }
        return map;
    }
}
