/*
 * Lists the help sections from the gear, then "My issues" and, if the report-issue flag is on,
 * "Report an issue". The list is rebuilt on each resume, and onCloseHelp is sent when the screen
 * finishes.
 */
package com.melnerix.helpstack.activities;

import android.content.Intent;
import android.os.Bundle;

import com.melnerix.helpstack.model.HSKBItem;

/**
 * The help home: the knowledge-base sections, the user's issues and, when shown, a new issue.
 */
public class HomeActivity extends HSActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Help");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // After onResumeHelp, whose knowledge-base refresh the gear's read waits for.
        helpStack.getListener().onResumeHelp();
        // Clears the buttons from the previous resume so returning to the screen does not list
        // them twice.
        column.removeAllViews();
        // A null section asks the gear for the sections rather than for the articles of one
        // section.
        helpStack.getGear().fetchKBArticle("FETCH_SECTIONS", null, helpStack.getRequestQueue(), items -> {
            for (Object item : items) {
                HSKBItem section = (HSKBItem) item;
                button(section.getSubject(), v -> startActivity(new Intent(this, SectionActivity.class).putExtra("section", section)));
            }
            // Added only after the sections load, so if the load fails neither issue button
            // appears.
            button("My issues", v -> startActivity(new Intent(this, IssuesActivity.class)));
            if (helpStack.isShowReportIssue()) {
                button("Report an issue", v -> startActivity(new Intent(this, NewIssueActivity.class)));
            }
        }, error -> text("The help could not be loaded."));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (isFinishing()) {
            helpStack.getListener().onCloseHelp();
        }
    }
}
