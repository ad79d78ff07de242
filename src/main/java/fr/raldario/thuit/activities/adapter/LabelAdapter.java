/*
 * Lists mItems as spinner rows showing getLabel's text, with an optional empty first row. When
 * mWithEmptyFirst is set, position 0 is a null item with no text and every item moves down one
 * position. getPosition uses a KeyOf to turn a key back into a position for selecting a row, and
 * subclasses fill mItems.
 */
package fr.raldario.thuit.activities.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import fr.raldario.thuit.R;
import fr.raldario.thuit.environment.Environment;

import java.util.ArrayList;
import java.util.List;

/**
 * Spinner choices shown by their label, optionally after an empty first row whose item is null.
 */
public abstract class LabelAdapter<T> extends BaseAdapter {

    protected final Context mContext;
    protected final Environment mEnvironment;
    /**
     * When true, mItems index i sits at position i + 1, and position 0 maps to no item.
     */
    private final boolean mWithEmptyFirst;
    protected List<T> mItems = new ArrayList<>();

    protected LabelAdapter(Context context, Environment environment, boolean withEmptyFirst) {
        mContext = context;
        mEnvironment = environment;
        mWithEmptyFirst = withEmptyFirst;
    }

    protected abstract String getLabel(T item);

    /**
     * @return the position of the first item the key matches, else 0
     */
    protected int getPosition(Object key, KeyOf<T> keyOf) {
        // A null key matches nothing. The first equal key wins, so with an empty first row a match
        // at index 2 returns 3.
        for (int i = 0; key != null && i < mItems.size(); i++) {
            if (key.equals(keyOf.key(mItems.get(i)))) {
                return mWithEmptyFirst ? i + 1 : i;
            }
        }
        // Not found gives the empty row, or the first item when there is no empty row.
        return 0;
    }

    @Override
    public int getCount() {
        return mWithEmptyFirst ? mItems.size() + 1 : mItems.size();
    }

    @Override
    public T getItem(int position) {
        if (mWithEmptyFirst) {
            return position == 0 ? null : mItems.get(position - 1);
        }
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused and only its text is replaced.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.row_spinner_label_left, parent, false);
        }
        final T item = getItem(position);
        ((TextView) convertView).setText(item == null ? null : getLabel(item));
        return convertView;
    }

    protected interface KeyOf<T> {
        Object key(T item);
    }
}
