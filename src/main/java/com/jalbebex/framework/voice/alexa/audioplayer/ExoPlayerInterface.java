/*
 * Groups four callback interfaces, one each for prepared, error, buffering and completion events,
 * and each receives the SimpleExoPlayer that raised the event. The error callback also gets the
 * exception and returns a boolean.
 */
package com.jalbebex.framework.voice.alexa.audioplayer;

import com.google.android.exoplayer2.SimpleExoPlayer;

/**
 * Listener interfaces for the ExoPlayer based audio player.
 */

public interface ExoPlayerInterface {

	interface OnPreparedListener {

		void onPrepared(SimpleExoPlayer player);
	}

	interface OnErrorListener {

		boolean onError(Exception exception, SimpleExoPlayer player);
	}

	interface OnBufferingListener {

		void onBuffering(SimpleExoPlayer player);
	}

	interface OnCompletionListener {

		void onCompletion(SimpleExoPlayer player);
	}
}
