package com.miletec.Utils;

import android.view.View;

public class ViewFindUtils {
	/**
	 * Finds a child view by id, typed as the caller expects.
	 */
	@SuppressWarnings("unchecked")
	public static <T extends View> T find(View view, int id) {
		// Unchecked cast: a wrong T fails with ClassCastException where the caller assigns the
		// result, not here.
		return (T) view.findViewById(id);
	}
}
