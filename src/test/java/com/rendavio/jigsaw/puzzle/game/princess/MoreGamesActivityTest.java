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

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MoreGamesActivityTest {
	private static final String SUDOKU = "com.example.games.sudoku";
	private Harness tasks;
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

	private MoreGamesActivity open() {
		MoreGamesActivity activity = Robolectric.setupActivity(MoreGamesActivity.class);
		tasks.settle();
		return activity;
	}

	private static View cell(MoreGamesActivity activity, int position) {
		GridView grid = activity.findViewById(R.id.appgrid);
		return ((BaseAdapter) grid.getAdapter()).getView(position, null, grid);
	}

	@Test
	public void gridShowsTheServersAppsAndCachesTheirIcons() throws Exception {
		MoreGamesActivity activity = open();
		String[] names = { "Jigsaw Puzzle", "Block Sudoku", "Tile Mahjong", "Card Solitaire" };
		assertEquals(names.length, ((GridView) activity.findViewById(R.id.appgrid)).getAdapter().getCount());
		for (int i = 0; i < names.length; i++) {
			View cell = cell(activity, i);
			assertEquals(names[i], ((TextView) cell.findViewById(R.id.name)).getText().toString());
			// this game itself is installed, the others are not
			assertEquals(i == 0 ? R.drawable.btn_app_open : R.drawable.btn_app_download,
					shown((ImageView) cell.findViewById(R.id.btn)));
		}

		File icon = new File(activity.getApplicationInfo().dataDir, "sudoku");
		long size = new File("stubs/server/www/icons/sudoku.png").length();
		// every row drawn before the icon was cached fetched it: wait until the last fetch is done
		for (int stable = 0, tries = 0; stable < 10 && tries < 500; tries++) {
			stable = icon.length() == size ? stable + 1 : 0;
			Thread.sleep(20);
		}
		server.stop();
		assertEquals(size, icon.length());
		assertNotNull(((ImageView) cell(activity, 1).findViewById(R.id.icon)).getDrawable());
	}

	@Test
	public void buttonsOpenTheStorePageOrLaunchTheInstalledApp() {
		MoreGamesActivity activity = open();
		cell(activity, 1).findViewById(R.id.btn).performClick();
		Intent store = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals(Uri.parse("market://details?id=" + SUDOKU), store.getData());

		cell(activity, 0).findViewById(R.id.btn).performClick();
		Intent launch = shadowOf(activity).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
	}

	@Test
	public void anInstalledPackageRedrawsTheGrid() {
		MoreGamesActivity activity = open();
		int[] changes = { 0 };
		((GridView) activity.findViewById(R.id.appgrid)).getAdapter().registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				changes[0]++;
			}
		});
		PackageInfo sudoku = new PackageInfo();
		sudoku.packageName = SUDOKU;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(sudoku);
		// Android hands a receiver the context that registered it, here the activity; Robolectric
		// hands it another one, so the broadcast is delivered here as Android delivers it.
		Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + SUDOKU));
		for (ShadowApplication.Wrapper wrapper : shadowOf(activity.getApplication()).getRegisteredReceivers()) {
			if (wrapper.intentFilter.match(activity.getContentResolver(), added, false, "test") > 0) {
				wrapper.broadcastReceiver.onReceive(activity, added);
			}
		}
		// counted before the main looper runs again, where fetched icons redraw the grid too
		assertEquals(1, changes[0]);
		assertEquals(R.drawable.btn_app_open, shown((ImageView) cell(activity, 1).findViewById(R.id.btn)));
	}

	@Test
	public void withoutAListTheScreenSaysMoreAppsWillCome() throws Exception {
		server.stop();
		MoreGamesActivity activity = open();
		assertEquals(0, ((GridView) activity.findViewById(R.id.appgrid)).getAdapter().getCount());
		assertEquals("More app will add soon.", ShadowToast.getTextOfLatestToast());

		Path badList = Files.createTempDirectory("www");
		Files.write(badList.resolve("apps.json"), "<html>not a list</html>".getBytes("UTF-8"));
		server = Harness.startServer(badList);
		ShadowToast.reset();
		open();
		assertEquals("More app will add soon.", ShadowToast.getTextOfLatestToast());
	}
}
