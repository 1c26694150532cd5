package unity.mentions.libs.tfg.com.tfgmentions.utils;

import android.view.View;

/**
 * Finds, shows and hides the views of a layout by id.
 */
public class ViewUtils {
    public static View findViewById(View root, int id) {
        return root.findViewById(id);
    }

    public static void showView(View root, int id) {
        View view = findViewById(root, id);
        if (view != null) view.setVisibility(View.VISIBLE);
    }

    public static void hideView(View root, int id) {
        View view = findViewById(root, id);
        if (view != null) view.setVisibility(View.GONE);
    }
}
