/*
 * Runs MainActivity once as the game would, printing each dialog, button press and started intent
 * to standard output. System properties choose the dialog type, texts, labels, receiving object
 * and method, button and URL, and each falls back to the default given in place. The launch
 * refusal is dismissed first, then the chosen dialog, WebView, OpenBrowser and bind_test follow in
 * that order.
 */
package com.example.unity.hello;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * The start (no test): does the host's part under Robolectric. Android launches MainActivity, then the
 * game's scripts call it through MainActivity.Instance with what the command line gives.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHost {

	@Test
	public void run() {
		// Sends all log output to standard output, including the game messages the UnityPlayer
		// stub logs.
		ShadowLog.stream = System.out;
		Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity game = (MainActivity) MainActivity.Instance;
		// The default licence client refuses on launch, so that dialog is dismissed before the
		// scripted one.
		press(shown(), DialogInterface.BUTTON_POSITIVE);

		int type = Integer.getInteger("type", 0);
		game.showAlertDialog(property("title", "Title"), property("message", "Message"), type,
				property("button1", "Yes"), property("button2", "No"), property("button3", "Cancel"),
				property("object", "GUI Text"), property("method", "GetBtnMessage"));
		int button = Integer.getInteger("button", 1);
		// Types below 1, type 3 and types above 5 are taken to have a neutral button, and button 2
		// presses it there. Type 0 with button 2 presses neutral; type 4 with button 2, and any
		// type with button 3, presses negative.
		boolean threeButtons = type < 1 || type == 3 || type > 5;
		press(shown(), button == 1 ? DialogInterface.BUTTON_POSITIVE
				: button == 2 && threeButtons ? DialogInterface.BUTTON_NEUTRAL : DialogInterface.BUTTON_NEGATIVE);

		System.out.println("WebView answers " + game.WebView(property("url", "https://example.com/")));
		started(game);
		game.OpenBrowser();
		started(game);

		game.bind_test();
		// The new licence dialog is printed but left open.
		shown();
		System.out.println("GetError() = " + game.GetError());
	}

	private static String property(String name, String value) {
		return System.getProperty(name, value);
	}

	private static AlertDialog shown() {
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		StringBuilder line = new StringBuilder("Dialog [" + shadowOf(dialog).getTitle() + "] "
				+ shadowOf(dialog).getMessage());
		for (int which : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEUTRAL,
				DialogInterface.BUTTON_NEGATIVE}) {
			Button b = dialog.getButton(which);
			if (b.getVisibility() == Button.VISIBLE) {
				line.append(" [").append(b.getText()).append(']');
			}
		}
		System.out.println(line);
		return dialog;
	}

	private static void press(AlertDialog dialog, int which) {
		System.out.println("Press [" + dialog.getButton(which).getText() + "]");
		dialog.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void started(MainActivity game) {
		Intent intent = shadowOf(game).getNextStartedActivity();
		System.out.println("Started " + intent.getAction() + " " + intent.getDataString());
	}
}
