package fr.raldario.thuit.activities.utils;

import androidx.recyclerview.widget.RecyclerView;

import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersAdapter;

/**
 * A list adapter whose rows fall in sections, each under a header that StickyRecyclerHeadersDecoration
 * draws and keeps at the top while its rows scroll.
 *
 * @param <HVH> the headers' view holder
 * @param <VH>  the rows' view holder
 */
public abstract class RecyclerSectionAdapter<HVH extends RecyclerView.ViewHolder, VH extends RecyclerView.ViewHolder>
        extends RecyclerView.Adapter<VH> implements StickyRecyclerHeadersAdapter<HVH> {
}
