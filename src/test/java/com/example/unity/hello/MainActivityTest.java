/*
 * Launches MainActivity under Robolectric with a scripted licence client, then checks the dialogs
 * it shows, the messages it sends to the game and the intents it starts. Messages are read back
 * from the "Unity" log tag, and dialogs from the main looper after it has been idled. Each test
 * builds its own activity through start(), which puts the client in place before the lifecycle
 * runs. dialog() and press() idle the looper so that posted dialogs and click handlers have run
 * before anything is asserted.
 */
package com.example.unity.hello;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;

import com.kddi.market.alml.lib.ALMLClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/** A licence client that gives another refusal or a failing bind, and counts what it is asked. */
	static class Answer extends ALMLClient {
		/**
		 * The value bind() returns after the stub's own bind has run; getErrorReadsTheBindFailures
		 * feeds -1, -2 and -5 through it.
		 */
		final int bind;
		/**
		 * The result code handed to every callback, for example -1 for the retry dialog or -6 for
		 * ending without a dialog.
		 */
		final int result;
		final Map<String, Object> map;
		/**
		 * Counts authorizeLicense calls, so a test can tell whether pressing a button asked for
		 * the licence again.
		 */
		int asked;
		int unbinds;

		Answer(int bind, int result, Map<String, Object> map) {
			this.bind = bind;
			this.result = result;
			this.map = map;
		}

		@Override
		public int bind(Context context) {
			super.bind(context);
			return bind;
		}

		@Override
		public void unbind() {
			unbinds++;
			super.unbind();
		}

		@Override
		public void authorizeLicense(String packageName, IALMLClientCallback callback, long cacheTime, String seed) {
			asked++;
			callback.onAuthorizeLicenseResult(result, null, null, map);
		}
	}

	/** Launches MainActivity as Android does, with the given licence client (null: the stand-in). */
	private static MainActivity start(ALMLClient client) {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
		if (client != null) {
			// The client is set after the activity object exists but before setup() runs its
			// lifecycle, so the licence check made on launch already uses it.
			controller.get().mAlmlClient = client;
		}
		controller.setup();
		// Returns the static Instance rather than controller.get(); the tests rely on the launch
		// having set it to this activity.
		return (MainActivity) MainActivity.Instance;
	}

	/** What the game has received. */
	private static List<String> sent() {
		List<String> messages = new ArrayList<>();
		// The UnityPlayer stub logs every message as object.method(message) under this tag, so the
		// list keeps the order in which messages were sent.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
			messages.add(item.msg);
		}
		return messages;
	}

	private static AlertDialog dialog() {
		// Idling first runs whatever was posted to the main thread; getLatestAlertDialog gives
		// null when no dialog was shown, which the assertNull checks rely on.
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static String title(AlertDialog dialog) {
		return shadowOf(dialog).getTitle().toString();
	}

	private static void press(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		// Idles after the click, so whatever the handler posts, such as a new licence request and
		// its dialog, has run before the next assertion.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void startChecksTheLicenceAndShowsTheRefusal() {
		MainActivity game = start(null);
		assertTrue(ShadowLog.getLogsForTag("ALMLClient").stream()
				.anyMatch(item -> item.msg.startsWith("authorizeLicense com.example.unity.hello")));
		AlertDialog refusal = dialog();
		assertEquals("au one Market Message_-2", title(refusal));
		press(refusal, DialogInterface.BUTTON_POSITIVE);
		assertEquals(List.of("GUI Text.GetBtnMessage(END)"), sent());
		assertEquals(-1, game.GetError());
	}

	@Test
	public void bindTestAsksForTheLicenceAgain() {
		MainActivity game = start(null);
		AlertDialog first = dialog();
		// The identity check below requires bind_test to build a new dialog rather than reuse the
		// first.
		game.bind_test();
		AlertDialog again = dialog();
		assertTrue(again != first);
		assertEquals("au one Market Message_-2", title(again));
		assertEquals(-1, game.GetError());
	}

	@Test
	public void getErrorReadsTheBindFailures() {
		// Each row holds the bind code, GetError after launch and GetError after bind_test; for
		// example, -2 gives 2 and then 12.
		int[][] codes = {{-1, 1, 11}, {-2, 2, 12}, {-5, 3, 13}};
		for (int[] code : codes) {
			Answer client = new Answer(code[0], 0, null);
			MainActivity game = start(client);
			assertEquals(code[1], game.GetError());
			game.bind_test();
			assertEquals(code[2], game.GetError());
			// A failed bind never reaches authorizeLicense, and none of the three shows a dialog.
			assertEquals(0, client.asked);
		}
		assertNull(dialog());
	}

	@Test
	public void unbindReleasesTheMarket() {
		Answer client = new Answer(0, -4, null);
		MainActivity game = start(client);
		// Read after launch, so only the unbind from Unbind() is counted, whatever the launch
		// itself did.
		int unbinds = client.unbinds;
		game.Unbind();
		assertEquals(unbinds + 1, client.unbinds);
	}

	@Test
	public void showAlertDialogSendsThePressToTheGivenObject() {
		MainActivity game = start(new Answer(-1, 0, null));
		game.showAlertDialog("title", "message", 1, "OK", "", "", "Player", "OnPress");
		AlertDialog ok = dialog();
		assertEquals("title", title(ok));
		assertEquals("message", shadowOf(ok).getMessage().toString());
		press(ok, DialogInterface.BUTTON_POSITIVE);
		assertEquals(List.of("Player.OnPress(END)"), sent());
	}

	@Test
	public void dialogTypesSendTheirAnswers() {
		Answer client = new Answer(0, -6, null);
		MainActivity game = start(client);
		// Pairs of dialog type and button. With -6 the launch sends END at once and shows nothing,
		// so these are the only dialogs.
		int[][] pressed = {
				{2, DialogInterface.BUTTON_NEGATIVE},
				{4, DialogInterface.BUTTON_POSITIVE}, {4, DialogInterface.BUTTON_NEGATIVE},
				{5, DialogInterface.BUTTON_POSITIVE}, {5, DialogInterface.BUTTON_NEGATIVE},
				{0, DialogInterface.BUTTON_POSITIVE}, {0, DialogInterface.BUTTON_NEUTRAL},
				{3, DialogInterface.BUTTON_NEGATIVE}};
		for (int[] p : pressed) {
			game.showAlertDialog("t", "m", p[0], "a", "b", "c", "Obj", "Type" + p[0]);
			press(dialog(), p[1]);
		}
		// Traced: the positive button of type 2 sends 1 and asks again, the -6 answer sends a
		// second END, and asked ends at 2.
		game.showAlertDialog("t", "m", 2, "a", "b", "c", "Obj", "Type2");
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(List.of("GUI Text.GetBtnMessage(END)", "Obj.Type2(END)", "Obj.Type4(1)", "Obj.Type4(2)",
				"Obj.Type5(WEB)", "Obj.Type5(END)", "Obj.Type0(1)", "Obj.Type0(2)", "Obj.Type3(3)",
				"Obj.Type2(1)", "GUI Text.GetBtnMessage(END)"), sent());
		assertEquals(2, client.asked);
	}

	@Test
	public void openBrowserOpensTheLoginPage() {
		MainActivity game = start(null);
		game.OpenBrowser();
		Intent intent = shadowOf(game).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertTrue(intent.getDataString().startsWith("https://integration.auone.jp/login/"));
	}

	@Test
	public void webViewOpensTheGivenPage() {
		MainActivity game = start(null);
		assertEquals(1, game.WebView("https://example.com/page"));
		Intent intent = shadowOf(game).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("https://example.com/page", intent.getDataString());
	}

	@Test
	public void killProcessReleasesTheMarketAndEndsTheApp() {
		Answer client = new Answer(0, -4, null);
		MainActivity game = start(client);
		int unbinds = client.unbinds;
		game.killProcess();
		assertEquals(unbinds + 1, client.unbinds);
		// ShadowProcess records the pid instead of ending the test JVM.
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void retryDialogAsksAgainOrEnds() {
		Answer client = new Answer(0, -1, null);
		MainActivity game = start(client);
		AlertDialog retry = dialog();
		assertEquals("au one Market Message_-1", title(retry));
		// Positive sends 1 and asks again; the same -1 answer raises a fresh retry dialog, and the
		// next dialog() call returns it.
		press(retry, DialogInterface.BUTTON_POSITIVE);
		assertEquals(2, client.asked);
		press(dialog(), DialogInterface.BUTTON_NEGATIVE);
		assertEquals(List.of("GUI Text.GetBtnMessage(1)", "GUI Text.GetBtnMessage(END)"), sent());
		assertEquals(-1, game.GetError());
	}

	@Test
	public void resultMinus6EndsWithoutADialog() {
		start(new Answer(0, -6, null));
		assertNull(dialog());
		assertEquals(List.of("GUI Text.GetBtnMessage(END)"), sent());
	}

	@Test
	public void passwordLockOffersTheWeb() {
		start(new Answer(0, -9, null));
		AlertDialog lock = dialog();
		press(lock, DialogInterface.BUTTON_POSITIVE);
		// The same dialog is pressed twice: positive sends WEB, then negative sends END.
		press(lock, DialogInterface.BUTTON_NEGATIVE);
		assertEquals(List.of("GUI Text.GetBtnMessage(WEB)", "GUI Text.GetBtnMessage(END)"), sent());
	}

	@Test
	public void answeredWithoutSmartPassShowsItsDialog() {
		MainActivity game = start(new Answer(0, 0, Collections.singletonMap("apassStatus", 2)));
		assertEquals(100, game.GetError());
		AlertDialog notJoined = dialog();
		assertEquals("auスマートパスが未契約です", shadowOf(notJoined).getMessage().toString());
		press(notJoined, DialogInterface.BUTTON_POSITIVE);
		assertEquals(List.of("GUI Text.GetBtnMessage(END)"), sent());
	}
}
