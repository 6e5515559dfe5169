package net.syrevia.secretdiarylib.delegate;

import android.app.Activity;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import net.syrevia.secretdiarylib.R;
import net.syrevia.secretdiarylib.activity.HelpActivity;

/**
 * Puts a help button in a corner of the activity's content. It opens HelpActivity with the
 * activity's help text, which the activity gives as a HelpButtonProvider.
 */
public class HelpButtonDelegate implements View.OnClickListener {

    private static final String HELP_BUTTON_TAG = "HelpButton";
    public static final String HELP_EXTRA = "ActivityHelp";

    private Activity activity;

    public HelpButtonDelegate(Activity activity) {
        this.activity = activity;
    }

    /**
     * Runs on every start: adds the button once, and keeps it above the content after that.
     */
    public void onCreate() {
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        if (content == null) {
            return;
        }
        View button = content.findViewWithTag(HELP_BUTTON_TAG);
        if (button == null) {
            Button helpButton = new Button(activity);
            helpButton.setTag(HELP_BUTTON_TAG);
            helpButton.setText(R.string.help);
            helpButton.setOnClickListener(this);
            content.addView(helpButton, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));
            button = helpButton;
        }
        button.setVisibility(View.VISIBLE);
        button.bringToFront();
    }

    public void onDestroy() {
        activity = null;
    }

    @Override
    public void onClick(View v) {
        if (activity != null) {
            Intent intent = new Intent(activity, HelpActivity.class);
            intent.putExtra(HELP_EXTRA, ((HelpButtonProvider) activity).getHelp());
            activity.startActivity(intent);
        }
    }
}
