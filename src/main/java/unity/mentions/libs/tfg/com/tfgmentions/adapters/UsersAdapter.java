/*
 * RecyclerView adapter over a list of users that shows each nickname in a plain TextView built in
 * code. addAll and clear change the list and redraw every row. setCurrentQuery only stores the
 * text and does not redraw, so the new bolding shows on rows bound after it; callers that want it
 * at once set the query before addAll.
 */
package unity.mentions.libs.tfg.com.tfgmentions.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import unity.mentions.libs.tfg.com.tfgmentions.models.User;

/**
 * The suggestions list: one row per user, the part matching the current query in bold.
 */
public class UsersAdapter extends RecyclerView.Adapter<UsersAdapter.Holder> {
    private final Context context;
    private final List<User> users = new ArrayList<>();
    private String currentQuery = "";

    public UsersAdapter(Context context) {
        this.context = context;
    }

    /**
     * Answers null instead of throwing when the position is out of range.
     */
    public Object getItem(int position) {
        return position >= 0 && position < users.size() ? users.get(position) : null;
    }

    public void clear() {
        users.clear();
        notifyDataSetChanged();
    }

    public void setCurrentQuery(String query) {
        // A null query becomes empty, so the lower-casing in onBindViewHolder never sees null.
        currentQuery = query == null ? "" : query;
    }

    public void addAll(List<User> list) {
        users.addAll(list);
        notifyDataSetChanged();
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        TextView view = new TextView(context);
        view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // These values are raw pixels, not dp, so the padding looks smaller on dense screens.
        view.setPadding(16, 16, 16, 16);
        return new Holder(view);
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        String name = users.get(position).getNickname();
        SpannableString text = new SpannableString(name);
        // Finds the first case-insensitive match; for nickname "MaxPower" and query "pow", start
        // is 3 and characters 3 to 6 ("Pow") are bolded.
        int start = name.toLowerCase(Locale.ROOT).indexOf(currentQuery.toLowerCase(Locale.ROOT));
        // An empty query matches at index 0 but would bold nothing, so it is skipped.
        if (start >= 0 && !currentQuery.isEmpty()) {
            text.setSpan(new StyleSpan(Typeface.BOLD), start, start + currentQuery.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        holder.name.setText(text);
    }

    @Override
    public int getItemCount() {
        return users.size();
    }

    static class Holder extends RecyclerView.ViewHolder {
        final TextView name;

        Holder(TextView view) {
            super(view);
            name = view;
        }
    }
}
