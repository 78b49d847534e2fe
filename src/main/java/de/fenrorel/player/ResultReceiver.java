/*
 * Callback that delivers a request code, a result code and an Intent.
 */
package de.fenrorel.player;

import android.content.Intent;

public interface ResultReceiver
{
	void onActivityResult(int request_code, int result_code, Intent intent);
}
