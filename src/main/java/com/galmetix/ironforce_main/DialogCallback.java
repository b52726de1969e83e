/*
 * Receives the outcome of CFUtils.AlertDialog: onConfirmed for the positive button and onCancelled
 * for the negative one.
 */
package com.galmetix.ironforce_main;

public interface DialogCallback {
	void onConfirmed();
	void onCancelled();
}
