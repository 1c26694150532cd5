import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import java.util.HashMap;

import org.robolectric.shadows.ShadowDialog;

import unity.mentions.libs.tfg.com.tfgmentions.R;
import unity.mentions.libs.tfg.com.tfgmentions.unityWrapper.MentionableInputFieldPlugin;

/** Customer support and the mentions input field, called as Unity's C# would. */
class SupportExample {
    static void run() throws Exception {
        mentions();
    }

    /** C# opens the chat field with the players that can be mentioned; the player types "@an", picks one, sends. */
    static void mentions() {
        HashMap<String, String> players = new HashMap<>();
        players.put("p-17", "Anna");
        players.put("p-42", "Hannah");
        players.put("p-99", "Bob");
        HashMap<String, String> options = new HashMap<>();
        options.put("characterLimit", "140");
        MentionableInputFieldPlugin.Show("ChatInput", players, options);
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText field = (EditText) ((ViewGroup) ((ViewGroup) dialog.findViewById(R.id.linearLayout2)).getChildAt(1)).getChildAt(0);
        field.append("well played @an");
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = dialog.findViewById(R.id.mentions_list);
        Example.print("mentions field: typed \"@an\", suggestions: " + list.getAdapter().getItemCount());
        View row = list.getChildAt(0);
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, row.getLeft() + 1, row.getTop() + 1, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, row.getLeft() + 1, row.getTop() + 1, 0));
        Example.print("mentions field: picked the first, text now \"" + field.getText() + "\"");
        dialog.findViewById(0x3f050002).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Example.print("mentions field: sent, still showing: " + dialog.isShowing());
    }
}
