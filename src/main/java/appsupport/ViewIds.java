/*
 * Exposes the message dialog's view ids as constants that copy the matching R.id entries of the
 * app package, so renaming an id in the layout fails here at compile time.
 */
package appsupport;

import com.weldabex.avarSync.R;

/**
 * Wrapper for the view id resources of the message dialog.
 */
public abstract class ViewIds {
    public static final int msgText = R.id.msgText;
    public static final int valBar = R.id.valBar;
    public static final int valPromptText = R.id.valPromptText;
    public static final int valEdit = R.id.valEdit;
    /**
     * The second prompt row repeats the first row's three ids with a 2 suffix.
     */
    public static final int valBar2 = R.id.valBar2;
    public static final int valPromptText2 = R.id.valPromptText2;
    public static final int valEdit2 = R.id.valEdit2;
    public static final int choiceGroup = R.id.choiceGroup;
    public static final int optionalBar = R.id.optionalBar;
    public static final int dontShowCheck = R.id.dontShowCheck;
    public static final int posBtn = R.id.posBtn;
    public static final int negBtn = R.id.negBtn;
    public static final int moreBtn = R.id.moreBtn;
}
