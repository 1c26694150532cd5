/*
 * Collects name, email, subject and message, pre-filled from the stored user and the article, and
 * sends them through the gear's createNewTicket. On success the user and ticket are stored and the
 * form closes. On failure the form reports the error and the user can send again.
 */
package com.melnerix.helpstack.activities;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;

import com.melnerix.helpstack.logic.HSSource;
import com.melnerix.helpstack.model.HSKBItem;
import com.melnerix.helpstack.model.HSUploadAttachment;
import com.melnerix.helpstack.model.HSUser;

/**
 * The ticket form: who writes, the subject and the message, about the section and article the
 * user came from, if any.
 */
public class NewIssueActivity extends HSActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Contact us");
        HSKBItem section = (HSKBItem) getIntent().getSerializableExtra("section");
        HSKBItem article = (HSKBItem) getIntent().getSerializableExtra("article");
        HSSource source = HSSource.getInstance(this);
        HSUser known = source.getUser();
        EditText firstName = field("First name", known == null ? "" : known.getFirstName());
        EditText lastName = field("Last name", known == null ? "" : known.getLastName());
        EditText email = field("Email", known == null ? "" : known.getEmail());
        // A form opened from an article starts with the article's title as its subject.
        EditText subject = field("Subject", article == null ? "" : article.getSubject());
        EditText message = field("Message", "");
        button("Send", v -> {
            // Email and message are required, while the names and subject may be sent empty.
            if (TextUtils.isEmpty(email.getText()) || TextUtils.isEmpty(message.getText())) {
                text("Please enter your email and a message.");
                return;
            }
            // Disabled while the request runs so a second tap cannot send the same ticket twice.
            // The error path enables it again.
            v.setEnabled(false);
            HSUser user = HSUser.createNewUserWithDetails(firstName.getText().toString(), lastName.getText().toString(), email.getText().toString());
            // Without a section or article, their parts are sent as empty strings; for example,
            // from the home screen the topic, section id and article id are all "".
            helpStack.getGear().createNewTicket("CREATE_TICKET", user, section == null ? "" : section.getSubject(),
                    subject.getText().toString(), message.getText().toString(), section == null ? "" : section.getId(),
                    article == null ? "" : article.getId(), new HSUploadAttachment[0], helpStack.getRequestQueue(),
                    (savedUser, ticket) -> {
                        // Storing the user pre-fills the next form, and the cached ticket appears
                        // first in the issues list.
                        source.doSaveNewUserPropertiesForGearInCache(savedUser);
                        source.cacheTicket(ticket);
                        helpStack.getListener().onTicketSubmitted(ticket.getTicketId());
                        finish();
                    }, error -> {
                        helpStack.getListener().onFailedToSubmitTicket(error);
                        text("The message could not be sent.");
                        v.setEnabled(true);
                    });
        });
    }
}
