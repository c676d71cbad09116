package com.rendavio.jigsaw.puzzle.game.princess;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.Consumer;

import gameserver.GameServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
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

	/** Runs the tasks' background work alone; what they hand to the main thread waits there. */
	void runBackground() {
		executor.runAll();
	}

	/** The drawable resource an image view shows, as its image or else as its background. */
	static int shown(ImageView view) {
		Drawable drawable = view.getDrawable() != null ? view.getDrawable() : view.getBackground();
		return shadowOf(drawable).getCreatedFromResId();
	}

	/** The row a level list draws at position on its page. */
	static View row(Activity activity, int position) {
		ListView list = activity.findViewById(R.id.list);
		return list.getAdapter().getView(position, null, list);
	}

	static GameServer startServer() throws IOException {
		return startServer(Paths.get("stubs/server/www"));
	}

	/** The server's stand-in, serving the files of root. */
	static GameServer startServer(Path root) throws IOException {
		return GameServer.start(URI.create(System.getProperty("game.server")).getPort(), root);
	}

	/** Lets the clock run, a second at a time, as the game's timer counts. */
	static void seconds(int count) {
		for (int i = 0; i < count; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		}
	}

	/** Opens a level list; on the first open it copies the bundled database. */
	<T extends Activity> T openList(Class<T> list) {
		T activity = Robolectric.setupActivity(list);
		settle();
		return activity;
	}

	/** Opens the level list, taps its first level and starts the puzzle it asks for, as the list does. */
	<T extends Activity> T openLevelOne(Class<? extends Activity> list, Class<T> puzzle) {
		return openLevelOne(openList(list), puzzle);
	}

	<T extends Activity> T openLevelOne(Activity listActivity, Class<T> puzzle) {
		return openLevel(listActivity, 0, puzzle);
	}

	/** Taps the level at position on the list's page and starts the puzzle it asks for. */
	<T extends Activity> T openLevel(Activity listActivity, int position, Class<T> puzzle) {
		return startLevel(listActivity, position, puzzle).get();
	}

	/** As openLevel, with the controller that takes the puzzle through its lifecycle. */
	<T extends Activity> ActivityController<T> startLevel(Activity listActivity, int position, Class<T> puzzle) {
		((ListView) listActivity.findViewById(R.id.list)).performItemClick(null, position, position);
		Intent intent = shadowOf(listActivity).getNextStartedActivity();
		ActivityController<T> controller = Robolectric.buildActivity(puzzle, intent).setup();
		settle();
		return controller;
	}

	/** Touches the puzzle board at the middle of a cell, through the activity's window. */
	static void touch(PTDragActivity activity, int action, int col, int row) {
		float x = PTDragActivity.border + activity.startX + col * activity.eachWidth + activity.eachWidth / 2f;
		float y = PTDragActivity.barHeight + PTDragActivity.border + activity.startY
				+ row * activity.eachHeight + activity.eachHeight / 2f;
		activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	/** Sets a level's lock state as a won puzzle leaves it. */
	static void setLocked(int id, int locked) {
		updateLevel(id, image -> image.locked = locked);
	}

	/** Rewrites a level's row, as a won puzzle does, with its picture kept and the given changes. */
	static void updateLevel(int id, Consumer<Image> change) {
		MyDatabase db = new MyDatabase(RuntimeEnvironment.getApplication());
		Cursor cursor = db.getImageById(id);
		cursor.moveToNext();
		Image image = new Image();
		image.id = id;
		image.detail = cursor.getString(MyDatabase.IndexROWImageDetail);
		image.locked = cursor.getInt(MyDatabase.IndexROWImageLocked);
		cursor.close();
		change.accept(image);
		db.updateAImage(image);
		db.close();
	}
}
