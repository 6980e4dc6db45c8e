/*
 * Prints the title, each start button's text and visibility, what the web view loaded, the
 * bridge's class name and the latest toast. It asserts nothing, so it fails only if setting up
 * MainActivity throws.
 */
package never.slave.again.html;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** The start: Robolectric, as the host, creates MainActivity, resumes and shows it, and prints what the screen holds. */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		System.out.println("title: " + activity.getTitle());
		for (int id : new int[] {R.id.buttonStart, R.id.buttonStart2}) {
			Button button = activity.findViewById(id);
			System.out.println("button: " + button.getText() + (button.getVisibility() == View.VISIBLE ? " (visible)" : " (hidden)"));
		}
		ShadowWebView web = shadowOf(MainActivity.webView);
		// The last loaded URL is null when the page came through loadData, as with the wi-fi
		// message, so the data is printed then.
		System.out.println("web view loads: " + (web.getLastLoadedUrl() != null ? web.getLastLoadedUrl() : web.getLastLoadData().data));
		Object bridge = web.getJavascriptInterface("Android");
		System.out.println("bridge \"Android\": " + (bridge == null ? "none" : bridge.getClass().getSimpleName()));
		// Prints "null" when no toast has been shown.
		System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
	}
}
