// Replacement for the AwesomeValidation library, which no registry serves:
// rules of (TextInputLayout id, pattern, message); validate() full-matches each
// layout's text and shows the first failing rule's message as that layout's error.
package com.basgeekball.awesomevalidation;

import android.app.Activity;
import android.support.design.widget.TextInputLayout;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class AwesomeValidation {

    private static final class Rule {
        final Activity activity;
        final int viewId;
        final Pattern pattern;
        final int errMsgResId;

        Rule(Activity activity, int viewId, Pattern pattern, int errMsgResId) {
            this.activity = activity;
            this.viewId = viewId;
            this.pattern = pattern;
            this.errMsgResId = errMsgResId;
        }
    }

    private final List<Rule> rules = new ArrayList<>();

    /**
     * The style argument is ignored here, so errors always go on TextInputLayouts. The library's
     * other styles, such as BASIC or COLORATION, would show them differently.
     */
    public AwesomeValidation(ValidationStyle style) {
    }

    public void addValidation(Activity activity, int viewId, Pattern pattern, int errMsgResId) {
        rules.add(new Rule(activity, viewId, pattern, errMsgResId));
    }

    public void addValidation(Activity activity, int viewId, String regex, int errMsgResId) {
        addValidation(activity, viewId, Pattern.compile(regex), errMsgResId);
    }

    /** Returns true only when every rule passes. */
    public boolean validate() {
        List<TextInputLayout> failed = new ArrayList<>();
        for (Rule rule : rules) {
            TextInputLayout layout = (TextInputLayout) rule.activity.findViewById(rule.viewId);
            if (layout == null || failed.contains(layout)) {
                continue;
            }
            EditText editText = layout.getEditText();
            String text = editText == null ? "" : editText.getText().toString();
            if (rule.pattern.matcher(text).matches()) {
                layout.setError(null);
            } else {
                layout.setError(rule.activity.getString(rule.errMsgResId));
                failed.add(layout);
            }
        }
        return failed.isEmpty();
    }
}
