/*
 * Lets a calling activity pick a file or folder by opening an on-screen browser that sends the
 * chosen path back as its result. It also offers static helpers for recursive listing, copying,
 * deleting, MIME lookup and storage statistics. browse starts the activity with its options as
 * intent extras; onCreate reads them, builds the button bar and calls populateListing, which fills
 * dirLayout with one row per entry and schedules icon loading. The current folder is kept in path
 * in friendly form, where each storage root is swapped for a label, and friendlyName converts it
 * back whenever the file system is used.
 */
package fennenix.lib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

public class KFile extends Activity implements View.OnClickListener, View.OnLongClickListener
{
    /**
     * Index 0 is the internal storage root and index 1 the external card, which is null when
     * getExtSdCardFolder finds none; each activity instance runs that mount scan once, when it is
     * constructed.
     */
    final String sysRoots[] = new String[] {Environment.getExternalStorageDirectory().getPath(), getExtSdCardFolder()};
    /**
     * Labels shown in place of sysRoots at the same index; each starts with a NUL character
     * followed directly by '<', without the space that marks an info suffix, so stripName leaves
     * them whole.
     */
    final String friendlyRoots[] = new String[] {"\0<Internal Storage>", "\0<External SD Card>"};
    /**
     * path is the current folder in friendly form, or null for the top level that lists the
     * storage roots.
     */
    String rootTitle, fileName, path;
    CharSequence List[];
    KLayout layout;
    EditText editText;
    ScrollView scrollView;
    LinearLayout dirLayout;
    /**
     * Entries of the current folder, hidden ones included; a row's view ID is its index here plus
     * 256, so icons can be matched back to rows.
     */
    File listing[];
    String filters[], menu[], customText[];
    /**
     * allowed is the ALLOWED character: '\0' for files, '/' for folders, '*' for both; creating
     * holds the button ID, 42 or 43, that opened the name editor.
     */
    int allowed, creating;
    boolean debug = false, readOnly = false, noNewFile = false, showHiddenFiles = false, showJpgIcons = false, sysInfo = false, asyncIcons = true;
    /**
     * Computed once at construction, while showJpgIcons is still false, so it starts at 10 ms
     * between icon steps.
     */
    int asyncDelay = showJpgIcons ? 20 : 10;
    Handler handler = new Handler();
    /**
     * The pending icon loader; it is removed before each new listing, on returning a result and on
     * destroy, so a loader from an old listing stops.
     */
    Runnable task = null;
    int iconIdx = 0;

    /**
     * Compares the canonical path, which resolves links in every component, with the absolute one,
     * so a linked parent folder also counts; an I/O failure gives false.
     */
    public static boolean isSymLink(File file)
    {
        boolean symLink;
        try { symLink = !file.getCanonicalFile().equals(file.getAbsoluteFile()); } catch (Exception e) { symLink = false; }
        return symLink;
    }



    public static String getRootFolder()
    {
        return (Environment.getExternalStorageDirectory().getPath());
    }



    /* Method to get the external sdcard folder */

    public static String getExtSdCardFolder()
    {
        // Returns the /storage path of the first block device under /dev/block/vold whose mount
        // point looks like a removable card, or null if none matches or the mount command cannot
        // be run.
        String extSdFolder = null, proc = "";

        try
        {
            Process process = new ProcessBuilder().command("mount").redirectErrorStream(true).start();
            // The output is read to its end before waiting for the exit, so a mount table larger
            // than the pipe buffer cannot stall the process.
            InputStream is = process.getInputStream();
            byte[] buffer = new byte[1024];
            int size;
            while ((size = is.read(buffer)) != -1) proc = proc + new String(buffer, 0, size);
            is.close();
            process.waitFor();
        }
        catch (Exception e) {return (extSdFolder);}

        String lines[] = proc.split("\n");

        for (String line : lines)
        {
            if (line.startsWith("/dev/block/vold"))
            {
                String[] fields = line.split(" ");
                // Mount lines come as either device, mount point, type or device, the word on,
                // mount point, so the mount point is the second field unless that field is on.
                String mountPoint = fields[1];
                if (mountPoint.contentEquals("on")) mountPoint = fields[2];

                // From Android M, card volumes end in a hex volume ID such as 1a2b-3c4d; older
                // releases are matched by the path containing both ext and sdcard.
                if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && mountPoint.toLowerCase().matches(".*[0-9a-f]{4}[-][0-9a-f]{4}")) ||
                    (Build.VERSION.SDK_INT < Build.VERSION_CODES.M && mountPoint.toLowerCase().contains("ext") && mountPoint.toLowerCase().contains("sdcard")))
                {
                    // Only the last segment is kept and placed under /storage, e.g.
                    // /mnt/media_rw/1A2B-3C4D becomes /storage/1A2B-3C4D; a folder that cannot be
                    // listed gives null, and the loop still stops at this first match.
                    mountPoint = "/storage" + mountPoint.substring(mountPoint.lastIndexOf("/"));
                    try {mountPoint = (new File(mountPoint).listFiles() == null) ? null : mountPoint;} catch(Exception e) {mountPoint = null;}
                    extSdFolder = mountPoint;
                    break;
                }
            }
        }

        return (extSdFolder);
    }



    /**
     * Returns free space in GiB (bytes divided by 1024^3) and, when outStats is given, fills index
     * 0 with free and 1 with total. The products are long, so they do not overflow; e.g. 2,000,000
     * free blocks of 4096 bytes give 8,192,000,000 bytes, about 7.63.
     */
    public static float FSStats(String path, float outStats[])
    {
        StatFs stat = new StatFs(path);
        long blockSize = stat.getBlockSize();
        long totalBlocks = stat.getBlockCount();
        long availableBlocks = stat.getAvailableBlocks();
        float gig = 1024.f * 1024 * 1024;

        if (outStats != null)
        {
            outStats[0] = (availableBlocks * blockSize) / gig;
            outStats[1] = (totalBlocks * blockSize) / gig;
        }

        return ((availableBlocks * blockSize) / gig);
    }



    public static String[] listFiles(String fName) {return (listFiles(fName, null));}

    public static String[] listFiles(String fName, String options)
    {
        ArrayList<String> results = new ArrayList<>(100);
        listFiles(results, fName, options);
        return (results.toArray(new String[results.size()]));
    }



    public static void listFiles(ArrayList<String> results, String fName) {listFiles(results, fName, null);}

    /**
     * Depth-first and pre-order: a folder is added before its children, so /a holding b gives /a
     * then /a/b. With the no-hidden option, an entry whose name starts with a dot is skipped with
     * everything beneath it, the starting folder included.
     */
    public static void listFiles(ArrayList<String> results, String fName, String options)
    {
        File dir = new File(fName);

        if ((options == null || options.contains("no-hidden") == false || dir.getName().startsWith(".") == false))
        {
            results.add(dir.getAbsolutePath());
            // A folder that cannot be listed is added without its children.
            File files[] = dir.listFiles();
            if (files != null) for (File file : files) listFiles(results, file.getAbsolutePath(), options);
        }
    }



    /**
     * Parent folders come from the part of dst before its last slash, so a dst without a slash
     * throws and returns false, as any I/O error does; a failure mid-copy leaves whatever was
     * already written.
     */
    public static boolean copyFile(String src, String dst)
    {
        try
        {
            new File(dst.substring(0, dst.lastIndexOf('/'))).mkdirs();
            // Both streams are closed on every path, a failed read or write included.
            try (FileInputStream in = new FileInputStream(src); FileOutputStream out = new FileOutputStream(dst))
            {
                byte[] buf = new byte[10240];
                int size;
                while ((size = in.read(buf)) > 0) {out.write(buf, 0, size); out.flush();}
            }
            return (true);
        }
        catch (Exception e) {}

        return (false);
    }



    /**
     * Deletes depth-first so each folder is empty before its own delete; only the top entry's
     * result is returned, and a child that fails makes its parent fail too.
     */
    public static boolean deleteFiles(File dir)
    {
        if (dir != null)
        {
            // A folder that cannot be listed keeps its entries, so its own delete() fails.
            File files[] = dir.listFiles();
            if (files != null) for (File file : files) deleteFiles(file);
            return (dir.delete());
        }
        else return (false);
    }



    /**
     * Uses the text after the last dot; a name with no dot passes the whole name as the extension,
     * and an unknown extension gives null.
     */
    public static String getMimeType(String file)
    {
        String type = null;
        try {type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.substring(file.lastIndexOf(".") + 1));} catch(Exception e) {}
        return (type);
    }



    public static void browseForFile(Activity act, int id, String options, String filters[])  {browse(act, id, options, filters, null, '\0');}
    public static void browseForFolder(Activity act, int id, String options, String filters[]) {browse(act, id, options, filters, null, '/');}
    public static void browseForFileOrFolder(Activity act, int id, String options, String filters[]) {browse(act, id, options, filters, null, '*');}

    /**
     * allowed '\0' (files only) adds no extra because onCreate reads '\0' by default; '/' allows
     * folders and '*' both. The request code id comes back in the caller's onActivityResult.
     */
    public static void browse(Activity act, int id, String options, String filters[], String menu[], char allowed)
    {
        Intent intent = new Intent(act, KFile.class);
        if (options != null) intent.putExtra("OPTIONS", options);
        if (filters != null) intent.putExtra("FILTER",  filters);
        if (menu != null)    intent.putExtra("MENU",    menu);
        if (allowed != '\0') intent.putExtra("ALLOWED", allowed);
        act.startActivityForResult(intent, id);
    }



    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        int sPos2;
        super.onCreate(savedInstanceState);

        // sPos2 stays -1 unless ROOT or saved state gives a scroll offset; ROOT /x/DCIM<120> gives
        // path /x/DCIM and offset 120, the same format returnResult writes to SCROLL.
        sPos2 = -1;
        path = getIntent().getStringExtra("ROOT");
        // ROOT may carry a trailing "<scrollY>" to restore the previous scroll position
        if (path != null && path.endsWith(">")) {sPos2 = Integer.parseInt(path.substring(path.lastIndexOf("<") + 1, path.lastIndexOf(">"))); path = path.substring(0, path.lastIndexOf("<"));}
        filters = getIntent().getStringArrayExtra("FILTER");
        menu = getIntent().getStringArrayExtra("MENU");
        allowed = getIntent().getCharExtra("ALLOWED", '\0');
        // Each OPTIONS keyword can only switch a flag on; a flag left off here may still be
        // switched on from the saved preferences below.
        readOnly = getIntent().getStringExtra("OPTIONS") != null ? getIntent().getStringExtra("OPTIONS").contains("read-only") : false;
        noNewFile = getIntent().getStringExtra("OPTIONS") != null ? getIntent().getStringExtra("OPTIONS").contains("no-new-file") : false;
        showHiddenFiles = getIntent().getStringExtra("OPTIONS") != null ? getIntent().getStringExtra("OPTIONS").contains("show-hidden-files") : false;
        showJpgIcons = getIntent().getStringExtra("OPTIONS") != null ? getIntent().getStringExtra("OPTIONS").contains("show-jpg-icons") : false;
        customText = getIntent().getStringArrayExtra("TEXT");
        customText = customText != null ? customText : new String[] {"<Root>", "Cancel"};

        if (savedInstanceState == null)
        {
            // Preferences are read only on a fresh start, since a restore brings its own flags.
            // The file is named after the caller's package, so the activity must be started for a
            // result, as browse does, or getCallingActivity is null.
            SharedPreferences prefs = getSharedPreferences(getCallingActivity().getPackageName() + ".FennenixLib",  Context.MODE_PRIVATE);
            showHiddenFiles = showHiddenFiles ? showHiddenFiles : prefs.getBoolean("showhiddenfiles", showHiddenFiles);
            showJpgIcons = showJpgIcons ? showJpgIcons : prefs.getBoolean("showjpgicons", showJpgIcons);
        }

        // A restore replaces everything read from the intent; its path was saved in real form and
        // is made friendly again below.
        if (savedInstanceState != null)
        {
            this.path = savedInstanceState.getString("path");
            this.filters = savedInstanceState.getStringArray("FILTERS");
            this.menu = savedInstanceState.getStringArray("MENU");
            this.allowed = savedInstanceState.getChar("ALLOWED");
            this.readOnly = savedInstanceState.getBoolean("READONLY");
            this.noNewFile = savedInstanceState.getBoolean("NONEWFILE");
            this.showHiddenFiles = savedInstanceState.getBoolean("SHOWHIDDENFILES");
            this.showJpgIcons = savedInstanceState.getBoolean("SHOWJPGICONS");
            this.customText = savedInstanceState.getStringArray("CUSTOMTEXT");
            sPos2 = savedInstanceState.getInt("SCROLL");
        }

        rootTitle = customText[0];
        // <sysinfo> swaps the title for the app name, Android release, SDK level and Wi-Fi IP, and
        // adds free-space text to the roots in the top listing.
        if (rootTitle.equals("<sysinfo>"))
        {
            int ipa = ((WifiManager) getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getIpAddress();
            // The IP int holds its first octet in the low byte, so 0x0100A8C0 prints as
            // 192.168.0.1.
            rootTitle = getString(R.string.app_name) + String.format(" (%s %d) [%d.%d.%d.%d]", Build.VERSION.RELEASE, Build.VERSION.SDK_INT, (ipa >> 0) & 0xff, (ipa >> 8) & 0xff, (ipa >> 16) & 0xff, (ipa >> 24) & 0xff);
            sysInfo = true;
        }

        // A start folder that cannot be listed, or a null one whose File constructor throws, falls
        // back to the top level; otherwise it is stored in friendly form.
        try {path = (new File(path).listFiles() == null) ? null : friendlyName(path, true);} catch(Exception e) {path = null;}

        KLayout.setScreenStyle(this, "Fullscreen");
        this.layout = new KLayout(this, "h");
        this.layout.addDivider(0, null, -1, 4).setBackgroundColor(0xff000000);
        this.layout.setMargins(new Rect(4, 0, 4, 0));
        LinearLayout mainLayout = new LinearLayout(this);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        int buttonTextSize = 10;

        // These button view IDs (94 Home, 60 Back, 42 and 43 New, 88 Cancel, 79 Options) are the
        // cases handled in onClick.
        TextView button = this.layout.addTextView(94, new int[]{RelativeLayout.ALIGN_PARENT_LEFT, 94, RelativeLayout.BELOW, this.layout.lastID()}, 0, 0, "Home");
        button.setTextColor(0xffffffff); button.setBackgroundColor(0x00000000); button.setTextSize(buttonTextSize); button.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.home, 0, 0); button.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM); button.setOnClickListener(this);

        button = this.layout.addTextView(60, "Back");
        button.setTextColor(0xffffffff); button.setBackgroundColor(0x00000000); button.setTextSize(buttonTextSize); button.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.back, 0, 0); button.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM); button.setOnClickListener(this);

        // read-only hides both create buttons; no-new-file hides only the file one.
        if (readOnly == false)
        {
            button = this.layout.addTextView(42, "New folder");
            button.setTextColor(0xffffffff); button.setBackgroundColor(0x00000000); button.setTextSize(buttonTextSize); button.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.new_folder, 0, 0); button.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM); button.setOnClickListener(this);

            if (noNewFile == false)
            {
                button = this.layout.addTextView(43, "New file");
                button.setTextColor(0xffffffff); button.setBackgroundColor(0x00000000); button.setTextSize(buttonTextSize); button.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.new_file, 0, 0); button.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM); button.setOnClickListener(this);
            }
        }

        button = this.layout.addTextView(88, new int[]{RelativeLayout.ALIGN_PARENT_RIGHT, 94}, 0, 0, customText[1]);
        button.setTextColor(0xffffffff); button.setBackgroundColor(0x00000000); button.setTextSize(buttonTextSize); button.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.cancel, 0, 0); button.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM); button.setOnClickListener(this);

        button = this.layout.addTextView(79, new int[]{RelativeLayout.LEFT_OF, 88}, 0, 0, "Options");
        button.setTextColor(0xffffffff); button.setBackgroundColor(0x00000000); button.setTextSize(buttonTextSize); button.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.options, 0, 0); button.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM); button.setOnClickListener(this);

        this.layout.setLayoutStyle("v"); this.layout.setKey(94); this.layout.setMargins(null);
        this.layout.addDivider(0, null, -1, 4).setBackgroundColor(0xff000000);
        this.layout.addDivider(0, null, -1, 1).setBackgroundColor(0xffffffff);
        this.layout.addDivider(0, null, -1, 4).setBackgroundColor(0xff000000);

        // The name editor, ID 69, stays hidden until a New button is pressed; on restore, the
        // saved text's first character is the creating ID and the rest is the typed name.
        editText = this.layout.addEditText(69, "");
        editText.setSingleLine(true);
        editText.setVisibility(View.GONE);
        if (savedInstanceState != null && savedInstanceState.getString("edit") != null) {editText.setVisibility(View.VISIBLE); editText.setText(savedInstanceState.getString("edit").substring(1)); creating = savedInstanceState.getString("edit").charAt(0);}

        dirLayout = new LinearLayout(this);
        dirLayout.setOrientation(LinearLayout.VERTICAL);

        scrollView = new ScrollView(this);
        scrollView.setFillViewport(true);
        scrollView.addView(dirLayout);

        mainLayout.addView(this.layout);
        mainLayout.addView(scrollView);

        // Runs after dirLayout exists and before the content view is set, using the path resolved
        // above.
        populateListing(path);

        editText.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView et, int actionId, KeyEvent event)
            {
                // Only the Done action acts. An empty name, an existing entry or a failed mkdir
                // throws to reach the shared reset below, which clears and hides the editor and
                // reloads the folder.
                if (actionId == EditorInfo.IME_ACTION_DONE)
                {
                    boolean createOK = false;

                    try
                    {
                        String fileName = et.getText().toString().trim();
                        if (fileName.length() == 0) throw new RuntimeException();

                        File file = new File(friendlyName(path, false) + "/" + fileName);
                        if (file.exists()) {KLayout.msgBox(KFile.this, "File/Folder already exists!"); throw new RuntimeException();}

                        if (creating == 42) createOK = file.mkdir();
                        // New file creates nothing: the chosen path is returned for the caller to
                        // create, and the activity finishes.
                        if (creating == 43) {returnResult(file.getAbsolutePath()); return (false);}
                        if (createOK == false) {KLayout.msgBox(KFile.this, "Failed to create!"); throw new RuntimeException();}
                    }
                    catch (Exception e) {}

                    editText.setText("");
                    editText.setVisibility(View.GONE);
                    populateListing(path);
                }

                return (false);
            }
        });

        setContentView(mainLayout);

        final int sPos = sPos2;
        // Posting delays the scroll until after the first layout, when the content height is
        // known; an offset of -1 ends up at the top.
        scrollView.post(new Runnable() {public void run() {scrollView.scrollTo(0, sPos);}});
    }



    @Override
    public void onDestroy()
    {
        if (task != null) handler.removeCallbacks(task);
        super.onDestroy();
    }



    @Override
    public void onBackPressed()
    {
        // Back first closes the name editor; otherwise it drops the last path segment, e.g.
        // label/DCIM/Camera goes to label/DCIM, then label, then stops, since a root label holds
        // no slash.
        if (editText.getVisibility() == View.VISIBLE)
        {
            editText.setText("");
            editText.setVisibility(View.GONE);
        }
        else if (path != null && path.contains("/"))
        {
            try {path = path.substring(0, path.lastIndexOf('/'));} catch(Exception e) {path = null;}
            populateListing(path);
        }
    }



    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        // The path is saved in real form and made friendly again by onCreate; the editor text is
        // saved with the creating ID as its first character.
        savedInstanceState.putString("path", friendlyName(path, false));
        savedInstanceState.putStringArray("FILTERS", filters);
        savedInstanceState.putStringArray("MENU", menu);
        savedInstanceState.putChar("ALLOWED", (char) allowed);
        savedInstanceState.putBoolean("READONLY", readOnly);
        savedInstanceState.putBoolean("NONEWFILE", noNewFile);
        savedInstanceState.putBoolean("SHOWHIDDENFILES", showHiddenFiles);
        savedInstanceState.putBoolean("SHOWJPGICONS", showJpgIcons);
        savedInstanceState.putStringArray("CUSTOMTEXT", customText);
        savedInstanceState.putInt("SCROLL", scrollView.getScrollY());
        if (editText.getVisibility() == View.VISIBLE) savedInstanceState.putString("edit", (char)creating + editText.getText().toString());
    }



    public void returnResult(String result) {returnResult(result, -1, "");}

    /**
     * A null result cancels. Otherwise RESULT holds the absolute path, MENU# the chosen menu
     * position or -1, MENUTEXT its label, and SCROLL the current folder and scroll offset as
     * path<offset>, left out at the top level.
     */
    public void returnResult(String result, int menuItem, String menuText)
    {
        if (task != null) handler.removeCallbacks(task);
        Intent intent = new Intent(this, getCallingActivity().getClass());

        if (result == null) {setResult(Activity.RESULT_CANCELED, intent); finish();}
        else
        {
            if (path != null) intent.putExtra("SCROLL", String.format("%s<%d>", friendlyName(path, false), scrollView.getScrollY()));
            intent.putExtra("RESULT", result); intent.putExtra("MENU#", menuItem); intent.putExtra("MENUTEXT", menuText);
            setResult(Activity.RESULT_OK, intent);
            finish();
        }
    }



    @Override
    public void onClick(View v)
    {
        switch(v.getId())
        {
            // Cancel closes the editor if it is open, and only otherwise cancels the activity.
            case 88:
            {
                if (editText.getVisibility() == View.VISIBLE)
                {
                    editText.setText("");
                    editText.setVisibility(View.GONE);
                }
                else returnResult(null);
                break;
            }

            case 60:
            {
                onBackPressed();
                break;
            }

            // The pressed button's ID is kept in creating, so the Done handler knows whether to
            // make a folder or return a file path.
            case 42: case 43:
            {
                creating = v.getId();
                editText.setVisibility(View.VISIBLE);
                KLayout.showKeyboard(KFile.this, editText);
                break;
            }

            // Home goes to the top level, which populateListing replaces with internal storage
            // when no card is present.
            case 94:
            {
                path = null;
                populateListing(path);
                break;
            }

            case 79:
            {
                // Each tap toggles one flag, reloads the listing and saves the flag for later
                // sessions.
                KDialog.dlg(this, null, "Options", new String[]{"Show hidden files", "Show JPG icons"}, new boolean[]{showHiddenFiles, showJpgIcons}, new KDialog.OnClickListener()
                {
                    @Override
                    public void onClick(int which)
                    {
                        SharedPreferences.Editor editor = getSharedPreferences(getCallingActivity().getPackageName() + ".FennenixLib",  Context.MODE_PRIVATE).edit();

                        switch (which)
                        {
                            case 0: {showHiddenFiles = showHiddenFiles ? false : true; populateListing(path); editor.putBoolean("showhiddenfiles", showHiddenFiles); editor.commit(); break;}
                            case 1: {showJpgIcons = showJpgIcons ? false : true; populateListing(path); editor.putBoolean("showjpgicons", showJpgIcons); editor.commit(); break;}
                        }
                    }
                });
                break;
            }

            case 69:
            {
                break;
            }

            // List rows, whose IDs are 256 or more, land here. The row text loses its info suffix
            // and is appended to path, then converted to a real path, e.g. DCIM with the empty
            // marker under the internal label opens the internal root's DCIM; a folder is entered
            // and a file is returned.
            default:
            {
                final String filterText = stripName(((TextView)v).getText().toString());
                final String fname = (path == null ? "" : path + "/") + filterText;
                final File file = new File(friendlyName(fname, false));

                if (file.isDirectory()) populateListing(path = fname);
                else returnResult(file.getAbsolutePath());

                break;
            }
        }
    }



    @Override
    public boolean onLongClick(View v)
    {
        final String filterText = ((TextView) v).getText().toString();
        final String fname = (path == null ? "" : path + "/") + stripName(filterText);
        final File file = new File(friendlyName(fname, false));
        // With MENU, which indexes the filtered actions rather than the original array, and the
        // choice is returned with its label; with the default Open and Select, 0 enters a folder
        // and 1 returns the entry.
        final String actions[] = buildMenu(menu != null ? menu : new String[]{"Open","Select"}, friendlyName(fname, false));

        KDialog.dlg(this, null, ((TextView) v).getText().toString(), actions, true, new KDialog.OnClickListener()
        {
            @Override
            public void onClick(int which)
            {
                if (which >= 0)
                {
                    if (menu != null) returnResult(file.getAbsolutePath(), which, actions[which]);
                    else if (which == 0) {if (file.isDirectory()) populateListing(path = fname);}
                    else if (which == 1) returnResult(file.getAbsolutePath());
                }
            }
        });

        return (true);
    }


    /**
     * Items written as <filter>label are kept only for a matching entry: filter / for folders, any
     * other filter as a case-insensitive ending of a file name; items without a prefix are always
     * kept. E.g. </>Open, <.jpg>View, Delete gives View and Delete for a.JPG, and Open and Delete
     * for a folder. With fname null, every item is kept without its prefix; if none match, or menu
     * is null, the result is null.
     */
    private String[] buildMenu(String menu[], String fname)
    {
        String actions[] = null;

        if (menu != null)
        {
            if (fname == null)
            {
                actions = new String[menu.length];
                for (int i = 0; i < menu.length; i++) {actions[i] = menu[i].startsWith("<") && menu[i].contains(">") ? menu[i].substring(menu[i].indexOf(">") + 1) : menu[i];}
            }
            else
            {
                boolean isDir = new File(fname).isDirectory();
                int c = menu.length;
                // The first pass counts the items that stay so the array can be sized; the second
                // pass must apply the same test to fill it.
                for (String item : menu) {if (item.startsWith("<") && item.contains(">")) {String filter = item.substring(1, item.indexOf(">")).toLowerCase(); if ((isDir == false && filter .equals("/")) || (isDir == false && fname.toLowerCase().endsWith(filter) == false) || isDir == true && filter.equals("/") == false) c--;}}

                if (c > 0)
                {
                    actions = new String[c];
                    c = 0;
                    for (String item : menu)
                    {
                        if (item.startsWith("<") && item.contains(">")) {String filter = item.substring(1, item.indexOf(">")).toLowerCase(); if ((isDir == false && filter .equals("/")) || (isDir == false && fname.toLowerCase().endsWith(filter) == false) || isDir == true && filter.equals("/") == false) continue; else actions[c++] = item.substring(item.indexOf(">") + 1);}
                        else actions[c++] = item;
                    }
                }
            }
        }

        return (actions);
    }



    /**
     * Removes an info suffix made of NUL, space and '<' and ending in '>', such as the empty or
     * free-space marker; root labels, which lack the space, are left whole.
     */
    public String stripName(String itemName)
    {
        return ((itemName != null && itemName.contains("\0 <") && itemName.endsWith(">")) ? itemName.substring(0, itemName.indexOf("\0 <")) : itemName);
    }



    /**
     * Swaps each known storage root for its label when friendly is true, and back otherwise; a
     * missing card root is skipped, and null is returned unchanged.
     */
    public String friendlyName(String fName, boolean friendly)
    {
        if (fName != null)
        {
            if (friendly)
            {
                if (sysRoots[0] != null) fName = fName.replace(sysRoots[0], friendlyRoots[0]);
                if (sysRoots[1] != null) fName = fName.replace(sysRoots[1], friendlyRoots[1]);
            }
            else
            {
                if (sysRoots[0] != null) fName = fName.replace(friendlyRoots[0], sysRoots[0]);
                if (sysRoots[1] != null) fName = fName.replace(friendlyRoots[1], sysRoots[1]);
            }
        }

        return (fName);
    }



    public Bitmap decodeImage(String filePath)  {return (decodeImage(filePath, true, 0));}

    /**
     * Decodes a file, downsampled when maxSize is above 0 and, when fixOrient is set, turned
     * upright by its EXIF orientation; a failed decode returns null.
     */
    public Bitmap decodeImage(String filePath, boolean fixOrient, int maxSize)
    {
        BitmapFactory.Options options = new BitmapFactory.Options();
        Bitmap bitmap;

        if (maxSize > 0)
        {
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(filePath, options);
            // The sample size doubles until the pixel count divided by its square, since it divides
            // both sides, is within maxSize; for example, 4000x3000 with a limit of 62500 stops at
            // 16. If the file fails to decode, the size is 0 and the loop stops at 1.
            for (options.inSampleSize = 1; options.outWidth * options.outHeight / (options.inSampleSize * options.inSampleSize) > maxSize; ) options.inSampleSize *= 2;
            options.inJustDecodeBounds = false;
        }

        bitmap = BitmapFactory.decodeFile(filePath, options);

        try
        {
            int rot, orientation;
            if (fixOrient)
            {
                rot = 0;
                orientation = (new ExifInterface(filePath)).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                if (orientation == ExifInterface.ORIENTATION_ROTATE_90) rot = 90;
                else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) rot = 180;
                else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) rot = 270;
                if (rot != 0)
                {
                    // For 90 and 270 degrees, width and height swap; the canvas turns about its
                    // centre and the original is drawn centred, e.g. 400x300 at 90 gives 300x400
                    // drawn at offset (-50, 50).
                    Bitmap resultBitmap =  Bitmap.createBitmap((rot == 180 ? bitmap.getWidth() : bitmap.getHeight()), (rot == 180 ? bitmap.getHeight() : bitmap.getWidth()), Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(resultBitmap);
                    canvas.rotate(rot, canvas.getWidth() / 2 , canvas.getHeight() / 2);
                    canvas.drawBitmap(bitmap, (resultBitmap.getWidth() - bitmap.getWidth()) / 2, (resultBitmap.getHeight() - bitmap.getHeight()) / 2, null);
                    bitmap = resultBitmap;
                }
            }
        }
        catch (Exception e) {}

        return (bitmap);
    }



    /**
     * Drops lost.dir and system volume information folders and, when filters is set, files whose
     * lowercased name ends with none of its entries; hidden entries stay here and are skipped when
     * rows are built.
     */
    public File[] listFiles(File dir, boolean sort)
    {
        File unFiltered[], filtered[];
        int c = 0;

        unFiltered = dir.listFiles();
        // A folder that cannot be listed shows as empty.
        if (unFiltered == null) unFiltered = new File[0];

        // c rises for every entry in the loop update and falls for each one removed, so it ends as
        // the kept count that sizes filtered.
        for (int i = 0; i < unFiltered.length; c++)
        {
            if (unFiltered[i].isDirectory() == true)
            {
                if (unFiltered[i].getName().equalsIgnoreCase("lost.dir") || unFiltered[i].getName().equalsIgnoreCase("system volume information"))
                {
                    unFiltered[i] = null;
                    c--;
                }
            }
            else if (filters != null)
            {
                boolean found = false;
                for (String item : filters) found = found ? found : (unFiltered[i].getName().toLowerCase().endsWith(item));
                if (found == false) {unFiltered[i] = null; c--;}
            }

            i++;
        }

        filtered = new File[c]; c = 0;
        for (File file : unFiltered) if (file != null) filtered[c++] = file;
        // Folders come before files, and each group is ordered by name, ignoring case.
        if (sort) Arrays.sort(filtered, new Comparator<File>() {@Override public int compare(File f1, File f2) {return (f1.isDirectory() && f2.isDirectory() == false ? -1 : f2.isDirectory() && f1.isDirectory() == false ? 1 : f1.getName().compareToIgnoreCase(f2.getName()));}});

        return (filtered);
    }





    /**
     * Rebuilds the rows for dir, given in friendly form, or for the top level when dir is null.
     * Returns the entry count, or -1 when dir is not a folder, leaving the old rows and title.
     * Without a listable card, the top level is skipped by entering internal storage.
     */
    public int populateListing(String dir)
    {
        if (task != null) handler.removeCallbacks(task);

        File sdRoot;

        sdRoot = null;
        if (dir == null && sysRoots[1] != null) {try {sdRoot = new File(sysRoots[1] != null ? sysRoots[1] : ""); sdRoot = sdRoot.listFiles() == null ? null : sdRoot;} catch (Exception e) {sdRoot = null;}}
        // At the top level, listing holds the roots in sysRoots order, so index i also picks the
        // root label and stats below.
        listing = new File[]{new File(sysRoots[0]), sdRoot};
        if (dir != null)
        {
            File test = new File(friendlyName(dir, false));
            if (test.isDirectory()) listing = listFiles(test, true);
            else return (-1);
        }
        else if (sdRoot == null) return (populateListing(path = friendlyName(sysRoots[0], true)));

        dirLayout.removeAllViews();
        for (int i = 0; i < listing.length; i++)
        {
            File file = listing[i];
            if (file != null && (showHiddenFiles || file.getName().startsWith(".") == false))
            {
                TextView next = new TextView(this);
                // IDs start at 256 to stay clear of the button IDs handled in onClick, and they
                // keep the listing index even when hidden rows are skipped.
                if (asyncIcons) next.setId(i + 256);
                next.setGravity(Gravity.CENTER_VERTICAL);
                next.setHeight(38);
                next.setTextSize(14);
                dirLayout.addView(next);

                String item = dir != null ? file.getName() : friendlyName(sysRoots[i], true);

                if (dir == null && sysInfo)
                {
                    try
                    {
                        float stats[] = new float[2];
                        FSStats(sysRoots[i], stats);
                        // Adds free and total space in GB as an info suffix, or with debug the
                        // root's raw path.
                        item += debug == false ? String.format("\0 <%.1f of %.1f GB free>", stats[0], stats[1]) : String.format("\0 <%s>", i == 0 ? getRootFolder() : getExtSdCardFolder());
                    }
                    catch (Exception e) {}
                }

                if (file.isDirectory())
                {
                    next.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.folder_icon), null, null, null);
                    // A folder that cannot be listed is marked empty, as entering it shows.
                    File entries[] = file.listFiles();
                    if (entries == null || entries.length <= 0) item += "\0 <empty>";
                    next.setOnClickListener(this);
                    // Folders always open on click; long press is offered only when folders can be
                    // chosen or a menu is set.
                    if (allowed == '/' || allowed == '*' || menu != null) next.setOnLongClickListener(this);
                }
                else
                {
                    if (asyncIcons == false && listing.length < 50) setIcon(file, i + 1);
                    // Files respond to click unless only folders are allowed, and to long press
                    // only when a menu is set.
                    if (allowed != '/') next.setOnClickListener(this);
                    if (menu != null) next.setOnLongClickListener(this);
                }

                next.setText(item);
            }
        }

        // The root title shows at the top level, or in internal storage when no card is present,
        // since that folder then stands in for the top level; elsewhere the title is the path and
        // the entry count, hidden entries included.
        boolean rootDir = (path == null || (sdRoot == null && path.contentEquals(friendlyName(sysRoots[0], true)))) ? true : false;
        if (rootDir == false) setTitle(path + String.format(" (%d)", listing.length)); else setTitle(rootTitle);


        // Loads file icons one at a time so the listing appears immediately
        iconIdx = 0;
        // Each step sets the icon for the next index from the start and, with JPG icons on, also
        // from the end, so icons fill in from both ends of the list, asyncDelay ms apart.
        task = new Runnable()
        {
            @Override
            public void run()
            {
                setIcon(listing[iconIdx], iconIdx + 256);
                if (showJpgIcons) setIcon(listing[listing.length - 1 - iconIdx], (listing.length - 1 - iconIdx) + 256);

                if (++iconIdx < listing.length) handler.postDelayed(this, asyncDelay);
            }
        };

        if (asyncIcons && listing.length > 0) handler.post(task);

        return (listing.length);
    }



    /**
     * Only files get icons. A .jpg with JPG icons on is downsampled to about 62,500 pixels;
     * otherwise the icon of the activity that would view the file's MIME type is used. It is
     * scaled to 36x36 and set on the row with view ID resID, and any failure, such as a drawable
     * that is not a BitmapDrawable, leaves the row without an icon.
     */
    void setIcon(File file, int resID)
    {
        try
        {
            if (file != null && file.isDirectory() == false)
            {
                Bitmap bitmap = null;

                if (showJpgIcons && file.getName().toLowerCase().endsWith(".jpg")) bitmap = decodeImage(file.getAbsolutePath(), true, 250 * 250);
                if (bitmap == null)
                {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.fromFile(file), getMimeType(file.getAbsolutePath()));
                    bitmap = ((BitmapDrawable) getPackageManager().getActivityIcon(intent)).getBitmap();
                }

                BitmapDrawable icon = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(bitmap, 36, 36, true));
                TextView tv = (TextView) dirLayout.findViewById(resID);
                if (tv != null) tv.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
            }
        }
        catch (Exception e) {}
    }

}
