/*
 * Shows a bottom-anchored dialog with a single-line text field and a send button, and reports
 * typing, sending and closing to a MentionableInputFieldPlugin. Text changes go both to the
 * plugin, with the current mentions, and to the Mentions library, which calls back with queries.
 * Each query is looked up through MentionsLoaderUtils, the results fill a RecyclerView, and
 * tapping a row inserts that user as a mention. The constructor builds the config first, then the
 * views, then the Mentions object, because each step reads what the previous one created; the
 * dialog is shown as soon as it is built.
 */
package unity.mentions.libs.tfg.com.tfgmentions.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.percolate.mentions.Mentionable;
import com.percolate.mentions.Mentions;
import com.percolate.mentions.QueryListener;
import com.percolate.mentions.SuggestionsListener;

import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import unity.mentions.libs.tfg.com.tfgmentions.R;
import unity.mentions.libs.tfg.com.tfgmentions.adapters.RecyclerItemClickListener;
import unity.mentions.libs.tfg.com.tfgmentions.adapters.UsersAdapter;
import unity.mentions.libs.tfg.com.tfgmentions.models.Mention;
import unity.mentions.libs.tfg.com.tfgmentions.models.User;
import unity.mentions.libs.tfg.com.tfgmentions.unityWrapper.MentionableInputFieldPlugin;

public class MentionableInputField extends Dialog implements QueryListener, SuggestionsListener,
        TextWatcher, View.OnClickListener {

    private static final String LOG_TAG = "TFGMention";

    /**
     * Kept as an Activity and used for inflating, creating views, system services and resources.
     */
    private Activity context;
    private RelativeLayout commentView;
    private Mentions mentions;
    private UsersAdapter usersAdapter;
    private EditText commentField;
    private Button sendCommentButton;
    private MentionsLoaderUtils mentionsLoaderUtils;
    private InputFieldConfig config;
    /**
     * Receives every outgoing event: SendMessage, OnMessageChanged and Close.
     */
    private MentionableInputFieldPlugin plugin;

    // Constructor
    public MentionableInputField(Activity context,
                                 MentionableInputFieldPlugin plugin,
                                 HashMap<String, String> mentionsConfig,
                                 HashMap<String, String> inputFieldConfig){
        super(context);

        Log.i(LOG_TAG, "Input Field Contructor");
        this.context = context;
        this.plugin = plugin;
        // Must be set before initMentionableInputField, because setupEditText reads
        // config.characterLimit to decide on a length filter.
        this.config = configInputField(inputFieldConfig);


        initMentionableInputField(mentionsConfig);
        show();
    }

    /**
     * Parses only the "characterLimit" key: "140" gives 140, while "0", "-5" or "abc" give
     * Integer.MAX_VALUE. A null or empty map, or a missing key, leaves the field at its default 0,
     * which later means no length filter is added.
     */
    private InputFieldConfig configInputField(HashMap<String, String> inputFieldConfig)
    {
        InputFieldConfig config = new InputFieldConfig();
        if(inputFieldConfig != null && !inputFieldConfig.isEmpty())
        {
            if(inputFieldConfig.containsKey("characterLimit"))
            {
                int characterLimit = Integer.MAX_VALUE;
                try {
                    characterLimit = Integer.parseInt(inputFieldConfig.get("characterLimit"));
                    if(characterLimit <= 0)
                        characterLimit = Integer.MAX_VALUE;
                } catch (NumberFormatException e)
                {
                    Log.i(LOG_TAG, "Could not parse character limit " + e);
                }
                config.characterLimit = characterLimit;
            }
        }
        return config;
    }

    private void initMentionableInputField(HashMap<String, String> mentionsConfig) {

        commentView = (RelativeLayout) LayoutInflater.from(this.context).inflate(R.layout.comment_view, null, false);
        this.getWindow().setGravity(Gravity.BOTTOM);
        // Android requires requestFeature before content is set, so this call has to stay ahead of
        // setContentView.
        this.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        this.setContentView(commentView);
        this.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        // The edit text has to exist before initMentionsLib hands it to the Mentions builder, and
        // the send button before the colour watcher captures it.
        setupWindowMainView();
        initMentionsLib(mentionsConfig);
        setupMentionsList();
        setupSendButtonTextWatcher();

    }

    private void setupWindowMainView() {

        RelativeLayout relativeLayout = new RelativeLayout(this.context);
        relativeLayout.setLayoutParams(new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT));
        relativeLayout.setBackgroundColor(Color.WHITE);

        // The button's id is set inside setupSendButton, so setupEditText can already read it with
        // getId() for its LEFT_OF rule.
        this.sendCommentButton = setupSendButton(relativeLayout);  // add the button before the edit text, so we can reference it already generated
        this.commentField = setupEditText(relativeLayout, sendCommentButton);
        relativeLayout.addView(commentField);
        relativeLayout.addView(sendCommentButton);
        relativeLayout.setPadding(16,16,16, 16);

        // The row of field and button is placed into the inflated layout's linearLayout2
        // container.
        ViewGroup mainView = (ViewGroup) ViewUtils.findViewById(commentView, R.id.linearLayout2);
        mainView.addView(relativeLayout);
    }

    private EditText setupEditText(ViewGroup parentViewGroup, Button clickButton) {
        // Back is consumed before the keyboard sees it, so one press closes through the plugin
        // instead of only hiding the keyboard.
        EditText edit = new EditText(context){    // handles the back key and shows the keyboard on focus
            @Override
            public final boolean onKeyPreIme(final int keyCode, final KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    plugin.Close(true);
                    return true;
                }

                if (keyCode == KeyEvent.KEYCODE_SEARCH) {
                    return true; // Ignore the search key
                }

                return super.onKeyPreIme(keyCode, event);
            }

            @Override
            public final void onWindowFocusChanged(final boolean hasFocus) {
                if (hasFocus) {
                    final InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);   //Force the keyboard to appear
                    imm.showSoftInput(this, 0);
                }
            }
        };
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        layoutParams.addRule(RelativeLayout.LEFT_OF, clickButton.getId());
        edit.setLayoutParams(layoutParams);
        // The dialog itself is a watcher, so every edit is forwarded to the plugin in
        // afterTextChanged.
        edit.addTextChangedListener(this);
        edit.setInputType(InputType.TYPE_TEXT_FLAG_AUTO_CORRECT | InputType.TYPE_CLASS_TEXT); // Autocorrected text
        edit.setClickable(true);

        edit.setImeOptions(EditorInfo.IME_ACTION_DONE); // Put Done button
        edit.setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN);

        edit.setText("");
        edit.setHint(""); // Default place holder text

        // A limit of 0 means no filter. Any filters already on the view are copied and the
        // LengthFilter is appended, so with a limit of 140 input past 140 characters is cut off
        // while existing filters keep working.
        if(this.config.characterLimit > 0) {
            InputFilter[] filters = edit.getFilters();
            if (filters != null && filters.length > 0){
                InputFilter[] newFilters = new InputFilter[filters.length + 1];
                for(int i = 0; i < filters.length; i++)
                {
                    newFilters[i] = filters[i];
                }
                newFilters[filters.length] = new InputFilter.LengthFilter(this.config.characterLimit);
                edit.setFilters(newFilters);
            }
            else {
                edit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(this.config.characterLimit)});
            }
        }

        edit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    getWindow().setSoftInputMode(
                            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE |
                                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                }
            }
        });

        edit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int action, KeyEvent event)
            {
                boolean handled = false;
                // The Done action runs the same path as tapping the send button, passing a null
                // view, which onClick does not read.
                if (action == EditorInfo.IME_ACTION_DONE )
                {
                    onClick(null); // Should send this comment
                    handled = true;
                }
                return handled;
            }
        });


        return edit;
    }


    private Button setupSendButton(ViewGroup parentViewGroup) {
        Button btn = new Button(context);
        // The label is the platform's own "ok" string resource, looked up by name from the android
        // package.
        btn.setText(context.getResources().getIdentifier("ok", "string", "android"));
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        btn.setLayoutParams(layoutParams);
        btn.setBackgroundColor(Color.TRANSPARENT);
        btn.setOnClickListener(this);
        btn.setId(0x3f050002);
        return btn;
    }

    /**
     * Replaces the field's text and moves the cursor to its end. This does nothing until the edit
     * text exists, but the constructor always creates it.
     */
    public final void setText(final String text) {
        if (this.commentField != null) {
            this.commentField.setText(text);
            this.commentField.setSelection(text.length()); // To have the cursor at the end of the message
        }
    }

    private void initMentionsLib(HashMap<String, String> mentionsConfig) {
        mentions = new Mentions.Builder(context, commentField)
                .suggestionsListener(this)
                .queryListener(this)
                .build();
        // Loads users for queries using mentionsConfig. The map is handed over unchanged.
        mentionsLoaderUtils = new MentionsLoaderUtils(mentionsConfig);
    }

    private void setupMentionsList() {
        RecyclerView mentionsListRecyclerView = (RecyclerView) ViewUtils.findViewById(commentView, R.id.mentions_list);
        mentionsListRecyclerView.setLayoutManager(new LinearLayoutManager(context));
        usersAdapter = new UsersAdapter(context);
        mentionsListRecyclerView.setAdapter(usersAdapter);
        mentionsListRecyclerView.setScrollContainer(true);
        // A tap reads the user at that adapter position and passes a Mention with their nickname
        // and public id to the Mentions object, so it appears in later getMentions results.
        mentionsListRecyclerView.addOnItemTouchListener(new RecyclerItemClickListener(context, new RecyclerItemClickListener.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        User selectedUser = (User) usersAdapter.getItem(position);
                        if (selectedUser != null) {
                            Mention mention = new Mention();
                            mention.setMentionName(selectedUser.getNickname());
                            mention.setMentionPublicId(selectedUser.getPublicId());
                            mentions.insertMention(mention);
                        }
                    }
                })
        );
    }

    private void setupSendButtonTextWatcher() {
        // Both colours are resolved once and captured by the watcher below.
        final int italicOrange =  ContextCompat.getColor(context, R.color.mentions_default_color);
        final int italicOrangeFaded =  ContextCompat.getColor(context, R.color.orange_faded);
        commentField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The button is full orange whenever the field has any character, including
                // spaces, and faded when it is empty.
                if (s.length() > 0) { // If there's text, orange
                    sendCommentButton.setTextColor(italicOrange); // on ok color
                } else { // if there's noText, faded Orange
                    sendCommentButton.setTextColor(italicOrangeFaded); // on ok faded color
                }
            }
        });
    }

    /**
     * Called by the Mentions library with the text typed after a mention trigger. The adapter is
     * cleared before the new results are added, so lists from earlier queries do not pile up.
     */
    @Override
    public void onQueryReceived(String query) {
        List<User> users = mentionsLoaderUtils.searchUsers(query);
        if (users != null && !users.isEmpty()) {
            usersAdapter.clear();
            usersAdapter.setCurrentQuery(query);
            usersAdapter.addAll(users);
            showMentionsList(true);
        } else {
            // A null or empty result still opens the suggestions area, but with the empty view in
            // place of the list.
            showMentionsList(false);
        }
    }

    @Override
    public void displaySuggestions(boolean display) {
        if (display) {
            ViewUtils.showView(commentView, R.id.mentions_list_layout);
        } else {
            ViewUtils.hideView(commentView, R.id.mentions_list_layout);
        }
    }

    private void showMentionsList(boolean show) {
        ViewUtils.showView(commentView, R.id.mentions_list_layout);
        if (show) {
            ViewUtils.showView(commentView, R.id.mentions_list);
            ViewUtils.hideView(commentView, R.id.mentions_empty_view);
        } else {
            ViewUtils.hideView(commentView, R.id.mentions_list);
            ViewUtils.showView(commentView, R.id.mentions_empty_view);
        }
    }

    /**
     * Returns null while the Mentions object has not been built yet, that is, before
     * initMentionsLib runs; callers such as the plugin callbacks may therefore receive null.
     */
    public List<Mentionable> getMentions() {
        List<Mentionable> insertedMentions = null;
        if (mentions != null) {
            insertedMentions = mentions.getInsertedMentions();
        }
        return insertedMentions;
    }

    @Override
    public final void onBackPressed() {
        this.plugin.Close(true);
    }

    public void removeMentionableInputFieldView()
    {
        this.dismiss();
    }

    public Button GetSendButton()
    {
        return this.sendCommentButton;
    }

    /**
     * Looks the escape button up in the inflated layout again on each call instead of caching it.
     */
    public Button GetEscapeButton()
    {
        return (Button) ViewUtils.findViewById(this.commentView,R.id.input_field_escape_button);
    }

    @Override
    public void onClick(View v) {
        if(StringUtils.isNotBlank(commentField.getText()))
        {
            Log.i(LOG_TAG, commentField.getText().toString());
            plugin.SendMessage(commentField.getText().toString(), this.getMentions());
        }
        else
        {
            Log.i(LOG_TAG, "Closed mentions input field");
            plugin.Close(true);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        plugin.OnMessageChanged(s.toString(), this.getMentions());
    }

    /**
     * Holds the settings parsed by configInputField. characterLimit is 0 when unset, otherwise a
     * positive value or Integer.MAX_VALUE.
     */
    class InputFieldConfig
    {
        public int characterLimit;
    }
}
