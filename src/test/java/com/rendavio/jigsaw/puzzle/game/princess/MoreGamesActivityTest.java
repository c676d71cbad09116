/*
 * Checks the more-games screen against a local game server that setUp starts and tearDown stops.
 * The grid lists the apps in the server's apps.json. Each button either opens a store page or
 * launches the installed app, and an installed package redraws the grid. An icon whose download
 * breaks off is fetched again, and a missing or unreadable list leaves the grid empty with a
 * toast. Icon fetches go on after settle returns, so two tests poll a file or a counter with short
 * sleeps and bounded tries.
 */
package com.rendavio.jigsaw.puzzle.game.princess;

import static com.rendavio.jigsaw.puzzle.game.princess.Harness.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.DataSetObserver;
import android.net.Uri;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import gameserver.GameServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MoreGamesActivityTest {
	/**
	 * Package of the second app in the list; it is not installed unless a test installs it.
	 */
	private static final String SUDOKU = "com.example.games.sudoku";
	private Harness tasks;
	/**
	 * Replaced in tests that serve another folder, so tearDown stops whichever server is current.
	 */
	private GameServer server;

	@Before
	public void setUp() throws Exception {
		tasks = new Harness();
		server = Harness.startServer();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * setupActivity takes the screen to resumed; settle then runs the task that reads the app list
	 * and hands it to the grid.
	 */
	private MoreGamesActivity open() {
		MoreGamesActivity activity = Robolectric.setupActivity(MoreGamesActivity.class);
		tasks.settle();
		return activity;
	}

	/**
	 * Draws a fresh view with no recycled one, so each call goes through the adapter's getView,
	 * where an icon not yet cached is fetched.
	 */
	private static View cell(MoreGamesActivity activity, int position) {
		GridView grid = activity.findViewById(R.id.appgrid);
		return ((BaseAdapter) grid.getAdapter()).getView(position, null, grid);
	}

	@Test
	public void gridShowsTheServersAppsAndCachesTheirIcons() throws Exception {
		MoreGamesActivity activity = open();
		// Four apps, in the server's order; the first is this game itself.
		String[] names = { "Jigsaw Puzzle", "Block Sudoku", "Tile Mahjong", "Card Solitaire" };
		assertEquals(names.length, ((GridView) activity.findViewById(R.id.appgrid)).getAdapter().getCount());
		for (int i = 0; i < names.length; i++) {
			View cell = cell(activity, i);
			assertEquals(names[i], ((TextView) cell.findViewById(R.id.name)).getText().toString());
			// this game itself is installed, the others are not
			assertEquals(i == 0 ? R.drawable.btn_app_open : R.drawable.btn_app_download,
					shown((ImageView) cell.findViewById(R.id.btn)));
		}

		// The icon is cached in the app's data directory under the app's short name, and it should
		// end up the same size as the served file.
		File icon = new File(activity.getApplicationInfo().dataDir, "sudoku");
		long size = new File("stubs/server/www/icons/sudoku.png").length();
		// every row drawn before the icon was cached fetched it: wait until the last fetch is done
		for (int stable = 0, tries = 0; stable < 10 && tries < 500; tries++) {
			stable = icon.length() == size ? stable + 1 : 0;
			Thread.sleep(20);
		}
		// With the server stopped, what is checked below can only come from the cache.
		server.stop();
		assertEquals(size, icon.length());
		// Cell 1 is drawn after caching, so its icon view has a drawable.
		assertNotNull(((ImageView) cell(activity, 1).findViewById(R.id.icon)).getDrawable());
	}

	@Test
	public void buttonsOpenTheStorePageOrLaunchTheInstalledApp() {
		MoreGamesActivity activity = open();
		// The sudoku package is not installed, so its button opens the store's details page for
		// that package.
		cell(activity, 1).findViewById(R.id.btn).performClick();
		Intent store = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals(Uri.parse("market://details?id=" + SUDOKU), store.getData());

		// Cell 0 is this game, which is installed, so its button launches the app's main activity.
		cell(activity, 0).findViewById(R.id.btn).performClick();
		Intent launch = shadowOf(activity).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
	}

	@Test
	public void anInstalledPackageRedrawsTheGrid() {
		ActivityController<MoreGamesActivity> screen = Robolectric.buildActivity(MoreGamesActivity.class).setup();
		tasks.settle();
		MoreGamesActivity activity = screen.get();
		// One-element array so the anonymous observer can count into it.
		int[] changes = { 0 };
		((GridView) activity.findViewById(R.id.appgrid)).getAdapter().registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				changes[0]++;
			}
		});
		PackageInfo sudoku = new PackageInfo();
		sudoku.packageName = SUDOKU;
		// Adds the package to the shadow package manager, so the screen finds it installed when it
		// redraws.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(sudoku);
		// Android hands a receiver the context that registered it, here the activity; Robolectric
		// hands it another one, so the broadcast is delivered here as Android delivers it.
		Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + SUDOKU));
		for (ShadowApplication.Wrapper wrapper : shadowOf(activity.getApplication()).getRegisteredReceivers()) {
			if (wrapper.intentFilter.match(activity.getContentResolver(), added, false, "test") > 0) {
				// match gives a positive value when the action and package data fit the filter;
				// each matching receiver then gets the activity as its context.
				wrapper.broadcastReceiver.onReceive(activity, added);
			}
		}
		// counted before the main looper runs again, where fetched icons redraw the grid too
		assertEquals(1, changes[0]);
		// Cell 1 now shows the open button, since its package is installed.
		assertEquals(R.drawable.btn_app_open, shown((ImageView) cell(activity, 1).findViewById(R.id.btn)));

		// a closed screen listens no more
		screen.destroy();
		// Destroying the screen unregisters its receiver, leaving the application with none.
		assertTrue(shadowOf(activity.getApplication()).getRegisteredReceivers().isEmpty());
	}

	@Test
	public void anIconWhoseDownloadBreaksOffIsFetchedAgainOnTheNextDraw() throws Exception {
		// an icon server that sends the start of a chunked body, then hangs up
		ServerSocket icons = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		// Counts the replies sent, one per icon request.
		AtomicInteger asked = new AtomicInteger();
		new Thread(() -> {
			while (true) {
				try (Socket socket = icons.accept()) {
					BufferedReader request = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
					// Reads the header lines up to the blank line that ends the request, before
					// any reply is written.
					while (!request.readLine().isEmpty()) {
					}
					// Sends headers and a single four-byte chunk. try-with-resources then closes
					// the socket without the final zero-size chunk, so the client's read of the
					// body fails.
					socket.getOutputStream().write(
							"HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n4\r\nicon\r\n".getBytes("UTF-8"));
					asked.incrementAndGet();
				} catch (Exception e) {
					// accept fails once icons is closed at the end of the test, which ends this
					// thread.
					return;
				}
			}
		}).start();
		// A folder whose apps.json lists one app with its icon at the local socket server above.
		Path list = Files.createTempDirectory("www");
		Files.write(list.resolve("apps.json"), ("[{\"name\": \"Block Sudoku\", \"iconPath\": \"http://127.0.0.1:"
				+ icons.getLocalPort() + "/sudoku.png\", \"packageName\": \"" + SUDOKU + "\"}]").getBytes("UTF-8"));
		// Restarts the game server on the same port, now serving the new folder.
		server.stop();
		server = Harness.startServer(list);
		MoreGamesActivity activity = open();

		// every draw so far fetched the icon: wait until no fetch has come for half a second
		int seen = -1;
		// Waits until the count has stayed the same, and above zero, for 25 checks of 20 ms, about
		// half a second, with 500 tries at most.
		for (int quiet = 0, tries = 0; quiet < 25 && tries < 500; tries++) {
			Thread.sleep(20);
			quiet = asked.get() == seen && seen > 0 ? quiet + 1 : 0;
			seen = asked.get();
		}
		assertTrue(seen > 0);
		// Draws the cell once more. A count that rises past seen shows the broken download left no
		// cached icon, so the draw asked again.
		cell(activity, 0);
		for (int tries = 0; asked.get() == seen && tries < 100; tries++) {
			Thread.sleep(20);
		}
		// Closing the listening socket also ends the server thread.
		icons.close();
		assertTrue(asked.get() > seen);
	}

	@Test
	public void withoutAListTheScreenSaysMoreAppsWillCome() throws Exception {
		// With the server stopped the app list cannot be read at all.
		server.stop();
		MoreGamesActivity activity = open();
		assertEquals(0, ((GridView) activity.findViewById(R.id.appgrid)).getAdapter().getCount());
		assertEquals("More app will add soon.", ShadowToast.getTextOfLatestToast());

		// A served file that is not a JSON list gives the same empty grid and toast.
		Path badList = Files.createTempDirectory("www");
		Files.write(badList.resolve("apps.json"), "<html>not a list</html>".getBytes("UTF-8"));
		server = Harness.startServer(badList);
		// Clears the earlier toast so the check below can only see the one from this open.
		ShadowToast.reset();
		open();
		assertEquals("More app will add soon.", ShadowToast.getTextOfLatestToast());
	}
}
