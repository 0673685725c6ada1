package com.misatix.minecraft.services;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.misatix.minecraft.R;
import com.misatix.minecraft.network.UtilsNetwork;

/**
 * The video popup: the embed page playing in a WebView in an overlay window.
 */
public class VideoPlayServices extends Service {
    public static String PLAY_VIDEO = "PLAY_VIDEO";
    public static String CLOSE_VIDEO = "CLOSE_VIDEO";

    private WindowManager windowManager;
    private View view;
    private WebView webView;

    @Override
    public void onCreate() {
        super.onCreate();
        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && PLAY_VIDEO.equals(intent.getAction())) {
            // Only one player runs at a time.
            Intent intentStop = new Intent(this, MusicPlayerServices.class);
            intentStop.setAction(MusicPlayerServices.ACTION_STOP);
            startService(intentStop);
            play(intent.getStringExtra("videoId"));
        } else if (intent != null && CLOSE_VIDEO.equals(intent.getAction())) {
            removeView();
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    @SuppressLint({"InflateParams", "SetJavaScriptEnabled"})
    private void play(String videoId) {
        if (view == null) {
            view = LayoutInflater.from(this).inflate(R.layout.video_player_services, null);
            webView = view.findViewById(R.id.webView);
            webView.getSettings().setJavaScriptEnabled(true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
            }
            webView.setWebViewClient(new WebViewClient());
            view.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    removeView();
                    stopSelf();
                }
            });

            int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    type,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);
            params.gravity = Gravity.TOP;
            windowManager.addView(view, params);
        }
        webView.loadUrl(new UtilsNetwork(this).ytWeb() + "/embed/" + videoId + "?autoplay=1");
    }

    private void removeView() {
        if (view != null) {
            windowManager.removeView(view);
            webView.destroy();
            view = null;
        }
    }

    @Override
    public void onDestroy() {
        removeView();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
