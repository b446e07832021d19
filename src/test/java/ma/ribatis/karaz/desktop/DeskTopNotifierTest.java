/*
 * Checks that the tray icon's popup menu lists the expected entries in order. The menu is
 * flattened one level, so a submenu's items follow its own label. Each expected text is looked up
 * in the notifier's messages, with the key itself as fallback.
 */
package ma.ribatis.karaz.desktop;

import static org.junit.Assert.assertEquals;

import java.awt.Menu;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.Test;

public class DeskTopNotifierTest {

	@Test
	public void theTrayMenuHoldsEveryItem() throws Exception {
		DeskTopNotifier.init();
		// An empty task run with invokeAndWait returns only after tasks queued earlier on the
		// event dispatch thread have run, so any tray setup left queued there is finished before
		// the menu is read.
		SwingUtilities.invokeAndWait(() -> { });
		PopupMenu popup = DeskTopNotifier.trayIcon.getPopupMenu();
		List<String> labels = new ArrayList<>();
		for (int i = 0; i < popup.getItemCount(); i++) {
			MenuItem item = popup.getItem(i);
			labels.add(item.getLabel());
			// Goes down one level only: a Menu's items are added right after its label, and deeper
			// submenus are not walked.
			for (int j = 0; item instanceof Menu && j < ((Menu) item).getItemCount(); j++) {
				labels.add(((Menu) item).getItem(j).getLabel());
			}
		}
		List<String> expected = new ArrayList<>();
		for (String key : Arrays.asList("about_label", "licence_label", "-", "ged_label", "-", "cbm.label.notification",
				"cbm.label.error", "cbm.label.warn", "cbm.label.info", "cbm.label.stat", "halt_on_label",
				"cbm.label.checkesign", "cbm.label.configuration", "exit_label")) {
			// getProperty(key, key) falls back to the key, so a message that is missing still
			// compares as its key, and a separator stays "-" unless the messages define that key.
			expected.add(DeskTopNotifier.getMessages().getProperty(key, key));
		}
		assertEquals(expected, labels);
	}
}
