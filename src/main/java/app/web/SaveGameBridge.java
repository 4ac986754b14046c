/*
 * Exposes load and save of one JSON save file in the app's files directory to page JavaScript,
 * along with fixed platform and version strings. Both file methods lock on the activity, so they
 * never run against the file at the same time.
 */
package app.web;

import android.webkit.JavascriptInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import studio.fenrebex.glyks.MainActivity;

public final class SaveGameBridge {
	public final MainActivity activity;

	public SaveGameBridge(MainActivity ctx) {
		this.activity = ctx;
	}

	@JavascriptInterface
	public String loadGame() {
		synchronized (activity) {
			File save = new File(activity.getFilesDir(), "glyks-save.json");
			// A missing file and a read failure both return null to the script.
			if (!save.exists()) return null;
			try {
				byte[] bytes = Files.readAllBytes(save.toPath());
				return new String(bytes, StandardCharsets.UTF_8);
			} catch (Exception ignored) {
			}
			return null;
		}
	}

	@JavascriptInterface
	public String platform() {
		return "android-tablet";
	}

	@JavascriptInterface
	public void saveGame(String data) {
		if (data == null) return;
		synchronized (activity) {
			File save = new File(activity.getFilesDir(), "glyks-save.json");
			File tmp = new File(activity.getFilesDir(), "glyks-save.tmp");
			try {
				// Data is written and synced to a temporary file first, then renamed over the
				// save. The earlier save is not touched until that rename or move.
				try (FileOutputStream output = new FileOutputStream(tmp)) {
					output.write(data.getBytes(StandardCharsets.UTF_8));
					output.getFD().sync();
				}
				boolean renamed = tmp.renameTo(save);
				if (!renamed) {
					// fall back to a move that replaces the existing save
					Files.move(tmp.toPath(), save.toPath(), StandardCopyOption.REPLACE_EXISTING);
				}
			} catch (Exception ignored) {
			}
		}
	}

	@JavascriptInterface
	public String version() {
		return "0.6.0";
	}
}
