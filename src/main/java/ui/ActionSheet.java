/*
 * Holds one public boolean that starts false and has no locking around it.
 */
package ui;

/** An action sheet; handled once one of its actions has run. */
public final class ActionSheet {
    public boolean handled;
}
