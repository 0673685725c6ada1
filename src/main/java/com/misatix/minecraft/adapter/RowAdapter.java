package com.misatix.minecraft.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.misatix.minecraft.R;
import com.misatix.minecraft.network.AdsNetwork;

import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The rows (an API item and its id each) of every list, drawn in item_row; subclasses give the info line and the tap.
 */
public abstract class RowAdapter extends RecyclerView.Adapter<RowAdapter.Row> {

    protected final Context context;
    private final AdsNetwork adSakti;
    private final ArrayList<JSONObject> items = new ArrayList<>();
    private final ArrayList<String> ids = new ArrayList<>();

    RowAdapter(Context context, AdsNetwork adSakti) {
        this.context = context;
        this.adSakti = adSakti;
    }

    public void add(JSONObject item, String id) {
        items.add(item);
        ids.add(id);
        notifyItemInserted(items.size() - 1);
    }

    /** Adds rows that carry their own "id", as the sql classes return them. */
    public void add(ArrayList<JSONObject> rows) {
        for (JSONObject row : rows) {
            add(row, row.optString("id"));
        }
    }

    public void remove() {
        items.clear();
        ids.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @NonNull
    @Override
    public Row onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new Row(LayoutInflater.from(context).inflate(R.layout.item_row, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull Row row, int position) {
        final JSONObject item = items.get(position);
        final String id = ids.get(position);
        row.title.setText(title(item, id));
        row.info.setText(info(item));

        String thumb = null;
        JSONObject snippet = item.optJSONObject("snippet");
        JSONObject thumbnails = snippet != null ? snippet.optJSONObject("thumbnails") : null;
        if (thumbnails != null) {
            JSONObject size = thumbnails.has("medium") ? thumbnails.optJSONObject("medium") : thumbnails.optJSONObject("default");
            thumb = size != null ? size.optString("url", null) : null;
        }
        Glide.with(context).load(thumb).apply(new RequestOptions().placeholder(R.drawable.background)).into(row.thumb);

        row.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (adSakti == null || !adSakti.showInterstitial()) {
                    open(item, id);
                }
            }
        });
    }

    /** snippet.title, else the id (a playlist may come without its snippet). */
    String title(JSONObject item, String id) {
        JSONObject snippet = item.optJSONObject("snippet");
        return snippet != null ? snippet.optString("title", id) : id;
    }

    void start(Intent intent) {
        context.startActivity(intent);
        if (context instanceof Activity) {
            ((Activity) context).overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
        }
    }

    abstract String info(JSONObject item);

    abstract void open(JSONObject item, String id);

    static class Row extends RecyclerView.ViewHolder {
        final ImageView thumb;
        final TextView title, info;

        Row(View view) {
            super(view);
            thumb = view.findViewById(R.id.thumb);
            title = view.findViewById(R.id.title);
            info = view.findViewById(R.id.info);
        }
    }
}
