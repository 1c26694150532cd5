/*
 * Base of the help screens. It builds a vertical column inside a ScrollView and gives subclasses
 * text, button and field helpers that append views to the column in call order.
 */
package com.melnerix.helpstack.activities;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.melnerix.helpstack.HSHelpStack;
import com.melnerix.helpstack.helper.LocaleHelper;

/**
 * A help screen: one scrolling column of texts, buttons and fields, in the language set.
 */
abstract class HSActivity extends Activity {
    protected HSHelpStack helpStack;
    protected LinearLayout column;

    @Override
    protected void attachBaseContext(Context base) {
        // Runs before onCreate, so every view and resource of the screen is built on the context
        // LocaleHelper returns.
        super.attachBaseContext(LocaleHelper.setLocale(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Relies on HSHelpStack having been created with its two-argument getInstance.
        helpStack = HSHelpStack.getInstance();
        column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        // setPadding takes pixels, so this is 24 pixels on each side whatever the screen density.
        column.setPadding(24, 24, 24, 24);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(column);
        setContentView(scroll);
    }

    protected TextView text(CharSequence content) {
        TextView view = new TextView(this);
        view.setText(content);
        column.addView(view);
        return view;
    }

    protected Button button(CharSequence label, View.OnClickListener onClick) {
        Button view = new Button(this);
        view.setText(label);
        view.setOnClickListener(onClick);
        column.addView(view);
        return view;
    }

    /**
     * The hint shows only while the field is empty, and value pre-fills it.
     */
    protected EditText field(String hint, String value) {
        EditText view = new EditText(this);
        view.setHint(hint);
        view.setText(value);
        column.addView(view);
        return view;
    }
}
