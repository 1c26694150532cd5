/*
 * Tests the chat input dialog that MentionableInputFieldPlugin.Show opens with three players and a
 * 40-character limit. Each test types into its EditText, checks the suggestion list or the empty
 * view, taps a suggestion, and checks the send and escape messages recorded in
 * UnityPlayer.messages.
 */
package unity.mentions.libs.tfg.com.tfgmentions.unityWrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.unity3d.player.UnityPlayer;

import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import unity.mentions.libs.tfg.com.tfgmentions.R;

@RunWith(RobolectricTestRunner.class)
public class MentionableInputFieldPluginTest {
    private Dialog dialog;
    private EditText field;

    /**
     * Runs before each test, clearing UnityPlayer.messages so the last message is this test's own,
     * then shows a fresh dialog and finds its input field.
     */
    @Before
    public void open() {
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.messages.clear();
        HashMap<String, String> players = new HashMap<>();
        players.put("p1", "Anna");
        players.put("p2", "Hannah");
        players.put("p3", "Bob");
        HashMap<String, String> options = new HashMap<>();
        options.put("characterLimit", "40");
        MentionableInputFieldPlugin.Show("Chat", players, options);
        dialog = ShadowDialog.getLatestDialog();
        field = findEditText(dialog.findViewById(R.id.linearLayout2));
    }

    /**
     * Depth-first search giving the first EditText in child order, or null when view is null or
     * holds none.
     */
    private static EditText findEditText(View view) {
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = findEditText(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Sends a down event and then an up event 10 ms apart, one pixel inside the row's top-left
     * corner; getLeft and getTop are relative to the list, which matches the coordinates the
     * list's dispatchTouchEvent expects.
     */
    private static void tap(RecyclerView list, View row) {
        long t = SystemClock.uptimeMillis();
        float x = row.getLeft() + 1, y = row.getTop() + 1;
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void atQuerySuggestsPlayersAndTheSelectedMentionIsSent() {
        field.append("gg @an");
        // Runs queued main-looper tasks so that any suggestion update posted by the text change is
        // done before the list is read.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = dialog.findViewById(R.id.mentions_list);
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.mentions_list_layout).getVisibility());
        // Only Anna and Hannah contain 'an' when case is ignored; Bob does not.
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Anna", ((TextView) list.getChildAt(0)).getText().toString());

        tap(list, list.getChildAt(1));
        // The tapped second row, Hannah, replaces '@an' along with a trailing space.
        assertEquals("gg Hannah ", field.getText().toString());
        assertEquals(View.GONE, dialog.findViewById(R.id.mentions_list_layout).getVisibility());

        dialog.findViewById(0x3f050002).performClick();
        String sent = UnityPlayer.messages.get(UnityPlayer.messages.size() - 1);
        // Offset 3 is where Hannah starts after 'gg ', and length 6 covers the name without the
        // space.
        assertEquals("Chat.OnSendMessage({\"text\":\"gg Hannah \",\"mentions\":[{\"name\":\"Hannah\",\"publicId\":\"p2\",\"offset\":3,\"length\":6}]})", sent);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(!dialog.isShowing());
    }

    @Test
    public void unknownNameShowsTheEmptyViewAndEscapeCloses() {
        field.append("@zz");
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.mentions_empty_view).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.mentions_list).getVisibility());

        dialog.findViewById(R.id.input_field_escape_button).performClick();
        assertEquals("Chat.OnClose()", UnityPlayer.messages.get(UnityPlayer.messages.size() - 1));
        assertTrue(!dialog.isShowing());
    }
}
