// Replacement for the Flyco dialog library's OnBtnClickL, written from this app's callers; the
// library is served by no registry reachable here.
package com.flyco.dialog.listener;

/** Runs when one button of a MaterialDialog is pressed. */
public interface OnBtnClickL {
    void onBtnClick();
}
