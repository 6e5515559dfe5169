package net.syrevia.secretdiarylib.delegate;

/**
 * A screen that has a help text for its help button.
 */
public interface HelpButtonProvider {

    /**
     * @return the help text (HTML) shown by HelpActivity
     */
    String getHelp();
}
