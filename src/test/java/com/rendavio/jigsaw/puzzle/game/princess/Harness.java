package com.rendavio.jigsaw.puzzle.game.princess;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.widget.ImageView;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Paths;

import gameserver.GameServer;

import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * What the tests share: the app's AsyncTasks run on a background thread of the test's choosing, one
 * batch at a time, and the game server's stand-in at the address the build gives clib.
 */
final class Harness {
	private final PausedExecutorService executor = new PausedExecutorService();

	Harness() {
		ShadowPausedAsyncTask.overrideExecutor(executor);
	}

	/** Runs every task and main-thread message, and those they start, until none is left. */
	void settle() {
		do {
			shadowOf(Looper.getMainLooper()).idle();
		} while (executor.runAll() > 0);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The drawable resource an image view shows, as its image or else as its background. */
	static int shown(ImageView view) {
		Drawable drawable = view.getDrawable() != null ? view.getDrawable() : view.getBackground();
		return shadowOf(drawable).getCreatedFromResId();
	}

	static GameServer startServer() throws IOException {
		return GameServer.start(URI.create(System.getProperty("game.server")).getPort(), Paths.get("stubs/server/www"));
	}
}
