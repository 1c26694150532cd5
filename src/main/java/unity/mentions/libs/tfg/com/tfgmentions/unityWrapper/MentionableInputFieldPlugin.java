/*
 * Bridges C# calls to a native MentionableInputField and sends its text back through
 * UnitySendMessage. Show returns the plugin at once, but the field is built on the UI thread, so
 * inputField is null until that runs. SetText and Close each post to the UI thread and do nothing
 * while inputField is null. SendMessage and OnMessageChanged turn the text and mentions into JSON.
 * SendMessage then closes the field without sending OnClose.
 */
package unity.mentions.libs.tfg.com.tfgmentions.unityWrapper;

import android.app.Activity;
import android.view.View;

import com.percolate.mentions.Mentionable;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unity.mentions.libs.tfg.com.tfgmentions.models.Mention;
import unity.mentions.libs.tfg.com.tfgmentions.utils.MentionableInputField;

/**
 * Unity's side of the mentionable input field. C# opens it with Show(gameObject, mentionsConfig,
 * inputFieldConfig), where mentionsConfig maps each player's public id to the nickname shown; the
 * text and its mentions come back to gameObject through UnitySendMessage: OnMessageChanged while
 * typing, OnSendMessage when sent, OnClose when closed by the player.
 */
public class MentionableInputFieldPlugin {
    private final String gameObject;
    private MentionableInputField inputField;

    private MentionableInputFieldPlugin(String gameObject) {
        this.gameObject = gameObject;
    }

    public static MentionableInputFieldPlugin Show(String gameObject, final HashMap<String, String> mentionsConfig, final HashMap<String, String> inputFieldConfig) {
        final MentionableInputFieldPlugin plugin = new MentionableInputFieldPlugin(gameObject);
        final Activity activity = UnityPlayer.currentActivity;
        // Views must be built on the UI thread. When called from another thread this is queued, so
        // SetText and Close calls posted later run after it.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                plugin.inputField = new MentionableInputField(activity, plugin, mentionsConfig, inputFieldConfig);
                plugin.inputField.GetEscapeButton().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The escape button closes with notifyUnity true, so C# receives OnClose.
                        plugin.Close(true);
                    }
                });
            }
        });
        return plugin;
    }

    public void SetText(final String text) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Skipped once Close has cleared the field.
                if (inputField != null) inputField.setText(text);
            }
        });
    }

    /** Removes the field; notifyUnity tells C# with OnClose. */
    public void Close(boolean notifyUnity) {
        // The view is removed later on the UI thread, but OnClose below is sent at once, so C# may
        // receive it before the view is gone.
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (inputField != null) {
                    inputField.removeMentionableInputFieldView();
                    // Clearing the reference makes a second Close or a later SetText leave the
                    // view alone.
                    inputField = null;
                }
            }
        });
        if (notifyUnity) {
            UnityPlayer.UnitySendMessage(gameObject, "OnClose", "");
        }
    }

    public void SendMessage(String text, List<Mentionable> mentions) {
        // The message is sent first, and Close(false) then removes the field without OnClose, so
        // C# gets only OnSendMessage.
        UnityPlayer.UnitySendMessage(gameObject, "OnSendMessage", toJson(text, mentions));
        Close(false);
    }

    public void OnMessageChanged(String text, List<Mentionable> mentions) {
        UnityPlayer.UnitySendMessage(gameObject, "OnMessageChanged", toJson(text, mentions));
    }

    /**
     * Builds an object with "text" and a "mentions" array whose entries hold name, publicId,
     * offset and length. A Mentionable that is not a Mention gets an empty publicId, and null
     * mentions give an empty array.
     */
    private static String toJson(String text, List<Mentionable> mentions) {
        try {
            JSONArray list = new JSONArray();
            if (mentions != null) {
                for (Mentionable m : mentions) {
                    list.put(new JSONObject()
                            .put("name", m.getMentionName())
                            .put("publicId", m instanceof Mention ? ((Mention) m).getMentionPublicId() : "")
                            .put("offset", m.getMentionOffset())
                            .put("length", m.getMentionLength()));
                }
            }
            return new JSONObject().put("text", text).put("mentions", list).toString();
        } catch (JSONException e) {
            // JSONException is checked, so it is rethrown unchecked and callers need no try block.
            throw new IllegalStateException(e);
        }
    }
}
