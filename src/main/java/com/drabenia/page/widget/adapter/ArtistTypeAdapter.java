/*
 * RecyclerView adapter that binds each ArtistData of the given list to an inflated row showing its
 * background, name and selected tick. setCanChoose off dims every row to half opacity, while a
 * click still passes the row's data to the listener when one is set. The list is stored as given,
 * not copied.
 */
package com.drabenia.page.widget.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.drabenia.beans.ArtistData;
import com.jalbebex.loop.R;

import java.util.List;

/**
 * Rows of EQ entries: the entry's name on its background, with a tick on the selected one. While
 * choosing is off the rows are dimmed; clicks still reach the listener.
 */
public class ArtistTypeAdapter extends RecyclerView.Adapter<ArtistTypeAdapter.ViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(ArtistData artistData);
    }

    private final Context context;
    private final List<ArtistData> artistDataList;
    private OnItemClickListener onItemClickListener;
    private boolean loadAnimation = true;
    private boolean canChoose = true;
    /**
     * Highest position that has already faded in; rows at or below it bind without animation, so
     * scrolling back does not replay the fade.
     */
    private int lastAnimatedPosition = -1;

    public ArtistTypeAdapter(Context context, List<ArtistData> artistDataList) {
        this.context = context;
        this.artistDataList = artistDataList;
    }

    /**
     * Whether rows fade in the first time they are shown.
     */
    public void openLoadAnimation(boolean open) {
        loadAnimation = open;
    }

    public void setCanChoose(boolean canChoose) {
        this.canChoose = canChoose;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_artist_type, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final ArtistData artistData = artistDataList.get(position);
        holder.itemView.setBackgroundResource(artistData.getTypeBackgroundResId());
        holder.typeNameTv.setText(artistData.getTypeName());
        holder.selectedIv.setVisibility(artistData.isSelected() ? View.VISIBLE : View.INVISIBLE);
        // Worked out before the animation block because the fade ends at this value rather than at
        // 1, keeping disabled rows dimmed.
        float alpha = canChoose ? 1.0f : 0.5f;
        holder.itemView.setAlpha(alpha);
        // A new listener on every bind captures this row's own ArtistData, so a recycled view
        // never reports the item it showed before.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onItemClickListener != null) {
                    onItemClickListener.onItemClick(artistData);
                }
            }
        });
        // Each position fades only once per adapter: with rows 0 to 5 already shown, binding 3
        // again skips the fade, while binding 6 fades it from 0 to alpha over 300 ms.
        if (loadAnimation && position > lastAnimatedPosition) {
            lastAnimatedPosition = position;
            holder.itemView.setAlpha(0f);
            holder.itemView.animate().alpha(alpha).setDuration(300).start();
        }
    }

    @Override
    public int getItemCount() {
        return artistDataList.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView typeNameTv;
        final ImageView selectedIv;

        ViewHolder(View itemView) {
            super(itemView);
            typeNameTv = (TextView) itemView.findViewById(R.id.tv_type_name);
            selectedIv = (ImageView) itemView.findViewById(R.id.iv_type_selected);
        }
    }
}
