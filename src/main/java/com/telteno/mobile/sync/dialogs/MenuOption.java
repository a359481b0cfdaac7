/*
 * A labelled entry in MoreOptionsDialogFragment's menu. On invoke it either runs its action
 * through runAction with the fragment's activity or runs it directly, depending on which
 * constructor built it. Two options are equal when their labels match.
 */
package com.telteno.mobile.sync.dialogs;

final class MenuOption {
	/**
	 * Stays true for the four-argument constructor. The three-argument one clears it.
	 */
	private boolean usesFragment = true;
    private final Runnable action;
    final boolean closeOnSelect;
    String label = "";
	final MoreOptionsDialogFragment fragment;
    /**
     * This constructor sends invoke through runAction. The three-argument one runs the action
     * directly, with closeOnSelect false.
     */
    public MenuOption(final MoreOptionsDialogFragment f, final String optionLabel,
            final boolean closeAfterSelect, final Runnable _action) {
    	fragment = f;
    	label = optionLabel;
        action = _action;
        closeOnSelect = closeAfterSelect;
    }
    public MenuOption(final MoreOptionsDialogFragment f, final String optionLabel, final Runnable _action) {
        this(f, optionLabel, false, _action);
        // Cleared after delegation, because the delegated constructor leaves it at true.
        usesFragment = false;
    }

    @Override
    public final boolean equals(final Object o) {
        // Compares labels only. Passing anything that is not a MenuOption throws
        // ClassCastException.
        return label.equals(((MenuOption)o).label);
    }

    @Override
    public final String toString() {
        return label;
    }

    public final void invoke() {
    	if (usesFragment) {
    		// Hands the action to runAction, which decides when it runs.
    		MoreOptionsDialogFragment.runAction(fragment, fragment.getActivity(), action);
    	} else {
    		action.run();
    	}
    }
}
