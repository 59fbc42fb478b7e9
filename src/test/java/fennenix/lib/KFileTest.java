/*
 * Drives the KFile folder browser as a real activity, started for a result from a caller activity,
 * with the external storage directory as the folder it opens in. Helper methods make files and
 * folders, start KFile from the intent a browse call left on the caller, and read the rows of its
 * dirLayout. Rows are matched by name through stripName. Tests cover listing and filtering,
 * entering and leaving folders, making a folder, long-press menus with caller entries, option
 * toggles that persist, folders that cannot be listed, and the static helpers for listing,
 * copying, deleting, symlinks, MIME types and free space.
 */
package fennenix.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class KFileTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
	/**
	 * When no folder is passed, KFile is expected to open here, so the tests put their files in
	 * this folder.
	 */
	private final File root = Environment.getExternalStorageDirectory();

	private static File make(File dir, String name) throws Exception {
		File f = new File(dir, name);
		// A trailing slash marks a folder. A file holds its own name as bytes, which the copy
		// check reads back.
		if (name.endsWith("/"))
			f.mkdirs();
		else
			Files.write(f.toPath(), name.getBytes());
		return f;
	}

	private KFile open(Intent intent) {
		return open(KFile.class, intent);
	}

	private <T extends KFile> T open(Class<T> type, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(type, intent);
		// Done before setup so that getCallingActivity already returns the caller when KFile
		// starts.
		shadowOf(controller.get()).setCallingActivity(new ComponentName(caller, Activity.class));
		T kfile = controller.setup().get();
		// Drains work posted during start-up so the rows exist before any assertion.
		shadowOf(Looper.getMainLooper()).idle();
		return kfile;
	}

	/** A folder that cannot be listed, which the root user here never meets for real. */
	private static File locked(File dir) {
		// The copy keeps the same path, but its listFiles returns null, as a folder that cannot be
		// read would.
		return new File(dir.getPath()) {
			@Override
			public File[] listFiles() {
				return null;
			}
		};
	}

	/** KFile whose listed entries all stand for folders that cannot be listed. */
	public static class LockedFoldersKFile extends KFile {
		@Override
		public File[] listFiles(File dir, boolean sort) {
			File[] files = super.listFiles(dir, sort);
			// Every entry is swapped for such a copy, so each folder shown is one that cannot be
			// listed.
			for (int i = 0; i < files.length; i++)
				files[i] = locked(files[i]);
			return files;
		}
	}

	/** Starts KFile with the intent that browse() started, for the request code given. */
	private KFile browse(int requestCode) {
		// browse() must already have called startActivityForResult on the caller; this takes that
		// intent off the caller and checks it.
		ShadowActivity.IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
		assertEquals(requestCode, started.requestCode);
		assertEquals(KFile.class.getName(), started.intent.getComponent().getClassName());
		return open(started.intent);
	}

	private static List<String> rows(KFile kfile) {
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < kfile.dirLayout.getChildCount(); i++)
			rows.add(((TextView)kfile.dirLayout.getChildAt(i)).getText().toString());
		return rows;
	}

	private static TextView row(KFile kfile, String name) {
		for (int i = 0; i < kfile.dirLayout.getChildCount(); i++) {
			TextView row = (TextView)kfile.dirLayout.getChildAt(i);
			// Rows can carry a marker after a NUL character, as in "Empty\0 <empty>", and
			// stripName is expected to leave just the name.
			if (kfile.stripName(row.getText().toString()).equals(name))
				return row;
		}
		throw new AssertionError(name + " not in " + rows(kfile));
	}

	@Test
	public void browsingListsEntersLeavesAndReturnsTheFile() throws Exception {
		File music = make(root, "Music/");
		File song = make(music, "song.mp3");
		make(music, "notes.txt");
		make(root, "b.mp3");
		make(root, "Empty/");
		make(root, ".hidden/");
		// With the ".mp3" filter, only folders and mp3 files show, and the dot-named folder is
		// hidden by default.
		KFile.browseForFile(caller, 7, null, new String[] {".mp3"});
		KFile kfile = browse(7);

		// Empty folders carry the "<empty>" marker. Entries are in name order, and notes.txt is
		// filtered out once inside Music.
		assertEquals(List.of("Empty\0 <empty>", "Music", "b.mp3"), rows(kfile));
		row(kfile, "Music").performClick();
		assertEquals(List.of("song.mp3"), rows(kfile));
		// View 60 goes up one level, back to the three root rows.
		kfile.findViewById(60).performClick();
		assertEquals(3, rows(kfile).size());
		row(kfile, "Music").performClick();
		row(kfile, "song.mp3").performClick();

		assertTrue(kfile.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(kfile).getResultCode());
		Intent result = shadowOf(kfile).getResultIntent();
		assertEquals(song.getAbsolutePath(), result.getStringExtra("RESULT"));
		// MENU# -1 shows the file was chosen by a plain tap rather than from a menu.
		assertEquals(-1, result.getIntExtra("MENU#", 0));
	}

	@Test
	public void newFolderIsMadeFromTheTypedName() throws Exception {
		KFile.browseForFolder(caller, 8, null, null);
		KFile kfile = browse(8);
		// View 42 shows the text field for a new folder name.
		kfile.findViewById(42).performClick();
		assertEquals(View.VISIBLE, kfile.editText.getVisibility());
		kfile.editText.setText("Made");
		// The done action makes the folder, hides the field and lists the new folder, which is
		// empty and so carries the marker.
		kfile.editText.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertTrue(new File(root, "Made").isDirectory());
		assertEquals(View.GONE, kfile.editText.getVisibility());
		assertEquals(List.of("Made\0 <empty>"), rows(kfile));
		// View 88 leaves without a choice and gives RESULT_CANCELED.
		kfile.findViewById(88).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(kfile).getResultCode());
	}

	@Test
	public void longPressMenuOpensOrSelectsAndCallerMenusAreFiltered() throws Exception {
		File music = make(root, "Music/");
		make(music, "song.mp3");
		File text = make(root, "a.txt");
		KFile.browseForFileOrFolder(caller, 9, null, null);
		KFile kfile = browse(9);
		// On a folder, menu entry 1 enters it and entry 2 returns it as the result.
		row(kfile, "Music").performLongClick();
		AlertDialog menu = (AlertDialog)ShadowDialog.getLatestDialog();
		menu.findViewById(1).performClick();
		assertEquals(List.of("song.mp3"), rows(kfile));
		kfile.onBackPressed();
		row(kfile, "Music").performLongClick();
		((AlertDialog)ShadowDialog.getLatestDialog()).findViewById(2).performClick();
		assertEquals(music.getAbsolutePath(), shadowOf(kfile).getResultIntent().getStringExtra("RESULT"));

		// Entries prefixed with <.txt> apply only to .txt files and those prefixed with </> only
		// to folders. Unprefixed entries apply to all.
		KFile.browse(caller, 10, null, null, new String[] {"<.txt>Edit", "</>Enter", "Delete"}, '\0');
		kfile = browse(10);
		row(kfile, "a.txt").performLongClick();
		((AlertDialog)ShadowDialog.getLatestDialog()).findViewById(2).performClick();
		Intent result = shadowOf(kfile).getResultIntent();
		assertEquals(text.getAbsolutePath(), result.getStringExtra("RESULT"));
		// For a.txt the folder-only entry is left out, so the second row is Delete, reported as
		// MENU# 1 with its text.
		assertEquals(1, result.getIntExtra("MENU#", -1));
		assertEquals("Delete", result.getStringExtra("MENUTEXT"));
	}

	@Test
	public void optionsToggleHiddenFilesAndJpgIconsAndKeepTheChoice() throws Exception {
		make(root, ".hidden/");
		make(root, "photo.jpg");
		KFile.browseForFile(caller, 11, null, null);
		KFile kfile = browse(11);
		assertEquals(List.of("photo.jpg"), rows(kfile));
		// View 79 opens options; entries 1 and 2 turn on hidden files and jpg icons.
		kfile.findViewById(79).performClick();
		AlertDialog options = (AlertDialog)ShadowDialog.getLatestDialog();
		options.findViewById(1).performClick();
		options.findViewById(2).performClick();
		assertEquals(List.of(".hidden\0 <empty>", "photo.jpg"), rows(kfile));
		assertTrue(kfile.showJpgIcons);

		// A new KFile starts with both options on, so the choices outlast the instance that made
		// them.
		KFile.browseForFile(caller, 12, null, null);
		kfile = browse(12);
		assertTrue(kfile.showHiddenFiles);
		assertTrue(kfile.showJpgIcons);
	}

	@Test
	public void foldersThatCannotBeListedShowAsEmpty() throws Exception {
		make(root, "Locked/");
		// Started with an empty intent rather than through a browse call, it still opens at the
		// storage root.
		KFile kfile = open(LockedFoldersKFile.class, new Intent());
		assertEquals(List.of("Locked\0 <empty>"), rows(kfile));
		// An unlistable folder gives an empty array rather than null, and deleting it fails.
		assertEquals(0, kfile.listFiles(locked(root), true).length);
		assertFalse(KFile.deleteFiles(locked(root)));
	}

	@Test
	public void fileHelpersListCopyDeleteAndDescribe() throws Exception {
		File dir = tmp.newFolder("top");
		File sub = make(dir, "sub/");
		File a = make(sub, "a.txt");
		make(dir, ".secret/");
		make(new File(dir, ".secret"), "s.txt");
		// The five entries are the top folder itself, sub, a.txt, .secret and s.txt.
		assertEquals(5, KFile.listFiles(dir.getPath()).length);
		// "no-hidden" drops .secret and everything under it; each folder comes before what it
		// holds.
		assertArrayEquals(new String[] {dir.getPath(), sub.getPath(), a.getPath()}, KFile.listFiles(dir.getPath(), "no-hidden"));

		String copy = dir.getPath() + "/new/deep/copy.txt";
		// The missing new/deep folders are created on the way.
		assertTrue(KFile.copyFile(a.getPath(), copy));
		assertEquals("a.txt", new String(Files.readAllBytes(new File(copy).toPath())));
		// A missing source gives false.
		assertFalse(KFile.copyFile(dir.getPath() + "/missing", copy));

		File link = new File(dir, "link");
		Files.createSymbolicLink(link.toPath(), a.toPath());
		assertTrue(KFile.isSymLink(link));
		assertFalse(KFile.isSymLink(a));

		// Deletes the tree, including the symlink, and then the top folder itself.
		assertTrue(KFile.deleteFiles(dir));
		assertFalse(dir.exists());
		assertFalse(KFile.deleteFiles(null));

		assertEquals("text/plain", KFile.getMimeType("/x/notes.txt"));
		assertEquals("image/jpeg", KFile.getMimeType("photo.jpg"));
		// An extension with no known type gives null.
		assertNull(KFile.getMimeType("file.nosuchtype"));

		// Registers 2048 blocks in total, 512 free and 256 available. Robolectric's block size
		// here is 4096 bytes.
		ShadowStatFs.registerStats(root, 2048, 512, 256);
		float[] stats = new float[2];
		// Available space in GiB: 256 * 4096 = 1048576 bytes, which is 1 / 1024 GiB. The total,
		// 2048 * 4096 bytes or 1 / 128 GiB, goes into stats[1].
		assertEquals(256 * 4096f / (1 << 30), KFile.FSStats(root.getPath(), stats), 1e-9);
		assertEquals(2048 * 4096f / (1 << 30), stats[1], 1e-9);
	}
}
