/*
 * Robolectric tests that drive MainActivity the way its user and its web page would. A button
 * click or a bridge call starts a picker for a result, and a helper waits for that request. The
 * result is then handed back through the activity's shadow, either as a file Uri from the system
 * chooser or as whatever MyFileExplore returned. Each test first writes files to Robolectric's
 * external storage. It then checks the text or image tag the bridge returns, the latest toast, and
 * the URL the web view loaded.
 */
package never.slave.again.html;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * The asset page the web view shows once an HTML file has been opened.
	 */
	private static final String EDITOR = "file:///android_asset/Default.htm";
	private ActivityController<MainActivity> controller;
	private MainActivity activity;
	private WebAppInterface bridge;
	private File storage;

	@Before
	public void start() {
		// statics as a new process has them
		MainActivity.done = false;
		WebAppInterface.html64 = null;
		// setup() takes the activity through create, start and resume, so its buttons, web view
		// and bridge exist before a test acts.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		// The object MainActivity registered on its static web view under "Android"; null if none
		// was registered.
		bridge = (WebAppInterface) shadowOf(MainActivity.webView).getJavascriptInterface("Android");
		storage = Environment.getExternalStorageDirectory();
	}

	private File write(String name, String text) throws Exception {
		File file = new File(storage, name);
		FileUtils.writeStringToFile(file, text, "UTF-8");
		return file;
	}

	/**
	 * 513 * 1024 = 525,312 bytes, one KiB over the 512 K the refusal toasts name, so only the size
	 * check can reject it.
	 */
	private File big(String name) throws Exception {
		File file = new File(storage, name);
		try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
			out.setLength(513 * 1024);
		}
		return file;
	}

	private File picture(String name, String format) throws Exception {
		File file = new File(storage, name);
		ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), format, file);
		return file;
	}

	/** A bridge call as the page makes it: off the main thread, on a thread that has a Looper. */
	private static FutureTask<String> fromPage(Callable<String> call) {
		// The task's result is the bridge method's return; callers read it with get(5, SECONDS),
		// so a call that never ends fails with a TimeoutException instead of hanging.
		FutureTask<String> task = new FutureTask<>(() -> {
			Looper.prepare();
			return call.call();
		});
		new Thread(task).start();
		return task;
	}

	/** Waits for the activity that MainActivity starts for a result. */
	private Intent started() throws InterruptedException {
		// Polls up to 100 times at 50 ms, about five seconds, since a bridge call on another
		// thread starts the picker after fromPage returns.
		for (int i = 0; i < 100; i++) {
			IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
			if (next != null) {
				return next.intent;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no activity started for a result");
	}

	/** The system chooser hands back a file:// Uri, on the main thread. */
	private Intent choose(File file) throws InterruptedException {
		Intent chooser = started();
		shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		return chooser;
	}

	/** Taps the named entries in the app's explorer (none: the user leaves it), then hands its result back on the main thread. */
	private MyFileExplore explore(String... taps) throws InterruptedException {
		Intent request = started();
		MyFileExplore explorer = Robolectric.buildActivity(MyFileExplore.class, request).setup().get();
		// MyFileExplore makes its ListView the whole content view, so it is the only child here.
		ListView list = (ListView) ((ViewGroup) explorer.findViewById(android.R.id.content)).getChildAt(0);
		for (String name : taps) {
			int position = 0;
			// Labels must match exactly, so folders carry their trailing slash, as "docs/".
			while (!name.equals(list.getItemAtPosition(position))) {
				position++;
			}
			list.performItemClick(null, position, position);
		}
		// With no taps the explorer never called setResult, so this passes back RESULT_CANCELED
		// and no intent, as when the user leaves it.
		shadowOf(activity).receiveResult(request, shadowOf(explorer).getResultCode(), shadowOf(explorer).getResultIntent());
		return explorer;
	}

	private void assertEditorOpened() {
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.buttonStart).getVisibility());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.buttonStart2).getVisibility());
		assertEquals(EDITOR, shadowOf(MainActivity.webView).getLastLoadedUrl());
	}

	@Test
	public void startHasBridgeButtonsAndStartPage() {
		// Without an IP address MainActivity loads a message mentioning wi-fi as data instead of
		// the start URL, and nothing else is checked.
		if (MainActivity.getLocalIpAddress() == null) {
			assertTrue(shadowOf(MainActivity.webView).getLastLoadData().data.contains("wi-fi"));
			return;
		}
		assertTrue(bridge != null);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.buttonStart).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.buttonStart2).getVisibility());
		assertEquals("https://www.sample-host.example/html.html", shadowOf(MainActivity.webView).getLastLoadedUrl());
	}

	@Test
	public void opensHtmlWithSystemChooser() throws Exception {
		File page = write("page.html", "<p>chosen</p>");
		activity.findViewById(R.id.buttonStart).performClick();
		Intent chooser = choose(page);
		assertEquals("Select a file html", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
		assertEquals("<p>chosen</p>", WebAppInterface.html);
		assertEditorOpened();
	}

	@Test
	public void opensHtmlWithExplorerFromPage() throws Exception {
		write("page.html", "<p>explored</p>");
		// Blocks until the explorer's result arrives, then returns the page text that was read.
		FutureTask<String> call = fromPage(bridge::openFileManagerHtml);
		explore("page.html");
		assertEquals("<p>explored</p>", call.get(5, SECONDS));
		assertEditorOpened();
	}

	// the storage path holds the test's name, which MainActivity's type checks read: the refusing tests name no file type
	@Test
	public void refusesOtherFilesAndLargePages() throws Exception {
		// Every refusal below must leave this HTML as it was.
		String before = WebAppInterface.html;
		activity.findViewById(R.id.buttonStart).performClick();
		choose(write("notes.txt", "text"));
		assertEquals("Select html,please", ShadowToast.getTextOfLatestToast());

		FutureTask<String> call = fromPage(bridge::openFileManagerHtml);
		explore("notes.txt");
		// A refused file makes the call return the HTML held before.
		assertEquals(before, call.get(5, SECONDS));
		assertEquals("Choose a html,please", ShadowToast.getTextOfLatestToast());

		big("large.html");
		call = fromPage(bridge::openFileManagerHtml);
		explore("large.html");
		call.get(5, SECONDS);
		assertEquals("Html exceeds 512 K.", ShadowToast.getTextOfLatestToast());
		assertEquals(before, WebAppInterface.html);

		call = fromPage(bridge::openFileManagerHtml);
		explore();
		assertEquals(before, call.get(5, SECONDS));

		// A link to a missing target is listed and, not being a directory, is chosen as a file, so
		// reading it fails; a toast is expected and the wait dialog closed again.
		Files.createSymbolicLink(new File(storage, "gone.html").toPath(), new File(storage, "missing").toPath());
		call = fromPage(bridge::openFileManagerHtml);
		explore("gone.html");
		assertEquals(before, call.get(5, SECONDS));
		assertEquals("Too hard mate...", ShadowToast.getTextOfLatestToast());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void browsesIntoFolderAndBackUp() throws Exception {
		File inner = write("docs/inner.html", "<p>inner</p>");
		activity.findViewById(R.id.buttonStart2).performClick();
		// Enters docs, goes back up with "..", enters again and picks the page, which exercises
		// both the parent step and position mapping after a reload.
		MyFileExplore explorer = explore("docs/", "..", "docs/", "inner.html");
		assertEquals(inner.getAbsolutePath(), MyFileExplore.chooseFilePath);
		assertEquals(Uri.fromFile(inner), shadowOf(explorer).getResultIntent().getData());
		assertEquals("<p>inner</p>", WebAppInterface.html);

		// Built without a request intent; pressing back finishes it with the default
		// RESULT_CANCELED.
		MyFileExplore back = Robolectric.buildActivity(MyFileExplore.class).setup().get();
		back.onBackPressed();
		assertTrue(back.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(back).getResultCode());
	}

	@Test
	public void insertsImageChosenAfterOpeningHtml() throws Exception {
		write("page.html", "<p>page</p>");
		picture("pic.png", "png");
		activity.findViewById(R.id.buttonStart2).performClick();
		explore("page.html");

		FutureTask<String> call = fromPage(bridge::getImage);
		explore("pic.png");
		String base64 = bridge.getImage64();
		// The tag embeds the same base64 that getImage64 returns.
		assertEquals("<img src='data:image/jpg;base64," + base64 + "' width='200px'/>", call.get(5, SECONDS));
		byte[] jpeg = Base64.decode(base64, Base64.DEFAULT);
		// 0xFF 0xD8 is the JPEG start-of-image marker, so the PNG was re-encoded as JPEG.
		assertEquals((byte) 0xFF, jpeg[0]);
		assertEquals((byte) 0xD8, jpeg[1]);
	}

	@Test
	public void refusesOtherFilesAndLargeImages() throws Exception {
		write("notes.txt", "text");
		FutureTask<String> call = fromPage(bridge::openFileManagerImage);
		explore("notes.txt");
		// Image refusals return an empty string, not an earlier value.
		assertEquals("", call.get(5, SECONDS));
		assertEquals("Choose a png/jpg,please", ShadowToast.getTextOfLatestToast());

		call = fromPage(bridge::openFileManagerImage);
		explore();
		assertEquals("", call.get(5, SECONDS));

		big("large.jpg");
		call = fromPage(bridge::openFileManagerImage);
		explore("large.jpg");
		assertEquals("", call.get(5, SECONDS));
		assertEquals("Image exceeds 512 K.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void insertsImageWithSystemChooser() throws Exception {
		File pic = picture("pic.jpg", "jpg");
		FutureTask<String> call = fromPage(bridge::openFileManagerRemoteImage);
		Intent chooser = choose(pic);
		assertEquals("Select a jpg/png", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
		assertEquals("<img src='data:image/jpg;base64," + bridge.getImage64() + "' width='200px'/>", call.get(5, SECONDS));
	}

	@Test
	public void keepsTextAcrossRestart() throws Exception {
		FutureTask<String> call = fromPage(() -> {
			bridge.saveJob("<p>kept</p>");
			return bridge.getPastText();
		});
		assertEquals("<p>kept</p>", call.get(5, SECONDS));
		assertEquals("Saved successfully.", ShadowToast.getTextOfLatestToast());
		// The old activity is stopped and html cleared, so only the saved copy can restore the
		// text in the new MainActivity.
		controller.pause().stop();
		WebAppInterface.html = null;
		Robolectric.buildActivity(MainActivity.class).setup();
		assertEquals("<p>kept</p>", WebAppInterface.html);
	}

	@Test
	public void exportsAndOpensFromMenu() throws Exception {
		File exported = new File("/sdcard/newFile.html");
		fromPage(() -> {
			bridge.showWait();
			bridge.doHtml("<p>exported</p>");
			return null;
		}).get(5, SECONDS);
		assertEquals("<p>exported</p>", FileUtils.readFileToString(exported, "UTF-8"));
		assertEquals("Saved.Hit html menu", ShadowToast.getTextOfLatestToast());
		// Deleted before the menu click, so the view intent is checked for its fixed Uri, not for
		// the file's existence.
		exported.delete();

		shadowOf(activity).clickMenuItem(R.id.showfile);
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.fromFile(exported), view.getData());
		assertEquals("text/html", view.getType());
	}

	@Test
	public void exitAsksToConfirm() {
		// No dialog button is clicked, so the activity keeps running.
		shadowOf(activity).clickMenuItem(R.id.exit_button);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Confirm exit?", shadowOf(dialog).getMessage().toString());
		assertEquals("Yes", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
	}
}
