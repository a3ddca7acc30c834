/*
 * Lets the user browse folders on external storage and either pick a file (open mode) or type a
 * name to save under the current folder (save mode). The chosen path goes back in the "path" extra
 * with Var.ResultFileExplorer. Each move to a new folder changes path and calls showDialog(0).
 * onPrepareDialog then starts a TLister thread, which lists path into ListFiles and posts to an
 * HLIster handler; the handler binds the list and dismisses the spinner on the UI thread. The path
 * and ListFiles fields are shared between the UI thread and the listing thread. A receiver
 * registered in onCreate and unregistered in onDestroy reloads from the storage root when media is
 * mounted or removed.
 */
package com.jaldetor.shotnget.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.jaldetor.shotnget.R;
import com.jaldetor.shotnget.adapter.FileExplorerAdapter;
import com.jaldetor.shotnget.util.Var;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class FileExplorerActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {


    /**
     * Files with either of these two suffixes are listed whatever ext asks for, and in open mode a
     * tap on one of them is accepted when ext is shotngetExt.
     */
    public static final String shotngetExt = ".shotnget";
    public static final String certphoneExt = ".certphone";

    /**
     * True when an existing file is picked; false shows the name field and OK button so a new path
     * can be built. Read from the "open" extra, true by default.
     */
    private boolean open = true;
    private TextView TVPath;
    private ListView LVExplorer;
    /**
     * Folder being listed, with or without a trailing slash. The UI thread changes it, and TLister
     * reads it from its own thread.
     */
    private String path;
    private TextView TVSdcard;
    /**
     * Storage root, read once when the activity is constructed. It bounds the ".." row and the
     * folder the receiver resets to.
     */
    private final File sdcard = Environment.getExternalStorageDirectory();
    private Button BOk;
    private Button BAnnuler;
    private TextView TVName;
    private EditText ETName;
    private LinearLayout LExplorer;
    /**
     * Rows built by TLister: null when the folder could not be listed. HLIster reads it after the
     * thread's message arrives.
     */
    private ArrayList<Fichier> ListFiles;
    private SDCardReceiver sdcardReceiver;
    /**
     * Suffix filter for files that are neither .shotnget nor .certphone; ".*" lets every file
     * through.
     */
    private String ext;

    /**
     * Set by onCreateDialog the first time dialog 0 is shown; HLIster checks it before dismissing.
     */
    private ProgressDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fileexplorer);
        setLayout((LinearLayout) findViewById(R.id.LExplorer));

        // Extras "open", "path" and "ext" configure the screen; a missing path defaults to the
        // shotnget folder on external storage, with a trailing slash.
        open = getIntent().getBooleanExtra("open", true);
        path = getIntent().getStringExtra("path");
        if (path == null) {
            path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/shotnget/";
        }
        ext = getIntent().getStringExtra("ext");
        if (ext == null) {
            ext = shotngetExt;
        }

        this.ETName = (EditText) findViewById(R.id.ETName);
        this.TVName = (TextView) findViewById(R.id.TVName);
        this.TVPath = (TextView) findViewById(R.id.TVPath);
        this.TVSdcard = (TextView) findViewById(R.id.TVSdcard);
        this.BOk = (Button) findViewById(R.id.BOk);
        this.BOk.setOnClickListener(this);
        this.BAnnuler = (Button) findViewById(R.id.BAnnuler);
        this.BAnnuler.setOnClickListener(this);
        this.LExplorer = (LinearLayout) findViewById(R.id.ListLayout);
        this.LVExplorer = (ListView) findViewById(R.id.ListView);
        this.LVExplorer.setOnItemClickListener(this);

        // Must come after path and ext are set, because onPrepareDialog starts the listing thread
        // that reads them.
        showDialog(0);

        if (open) {
            setTitle(getString(R.string.app_name) + " - " + getString(R.string.fileexplorer_name_open));
            this.BOk.setVisibility(View.GONE);
            this.TVName.setVisibility(View.GONE);
            this.ETName.setVisibility(View.GONE);
        } else {
            setTitle(getString(R.string.app_name) + " - " + getString(R.string.fileexplorer_name_open));
        }

        // When storage is not mounted, the list is hidden and the TVSdcard message shown; if the
        // listing still succeeds, HLIster switches back to the list.
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            LExplorer.setVisibility(View.GONE);
            TVSdcard.setVisibility(View.VISIBLE);
        }

        //update explorer if sdcard is unmounted or mounted
        sdcardReceiver = new SDCardReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_REMOVED);
        // Media broadcasts carry a file: URI of the mount point, so without this data scheme the
        // filter would not match them.
        filter.addDataScheme("file");
        registerReceiver(sdcardReceiver, filter);
    }

    /**
     * One list row: name, FICHIER or DOSSIER, and last-modified date (null for folders and for the
     * ".." row).
     */
    public class Fichier {
        public static final int FICHIER = 0;
        public static final int DOSSIER = 1;
        public int type;
        public String name;
        public Date datecreation;

        public Fichier(String name, int type, Date datecreation) {
            this.name = name;
            this.type = type;
            this.datecreation = datecreation;
        }
    }

    /**
     * Lists path on a background thread and fills ListFiles. It always sends a message, so the
     * progress dialog never stays up. When listFiles returns null, ListFiles is set
     * to null, so no entries of the folder listed before are shown under this path.
     */
    private class TLister extends Thread {
        private Handler h;

        public TLister(Handler h) {
            this.h = h;
        }

        @Override
        public void run() {
            // A missing folder is created first, e.g. the default shotnget folder on first use; if
            // that fails, listFiles gives null and ListFiles becomes null.
            File dir = new File(path + "/");
            if (!dir.exists()) dir.mkdir();

            File[] files = dir.listFiles();
            if (files != null) {
                ArrayList<Fichier> fichiers = new ArrayList<Fichier>();
                ArrayList<Fichier> dossiers = new ArrayList<Fichier>();

                for (int i = 0; i < files.length; i++) {
                    File f = files[i];
                    if (f.isFile()) {
                        // With ext ".pdf", "a.pdf" and "b.shotnget" are listed but "c.txt" is not;
                        // every entry that is not a plain file goes to the folder list.
                        if (f.getName().endsWith(shotngetExt) || f.getName().endsWith(certphoneExt)) {
                            fichiers.add(new Fichier(f.getName(), Fichier.FICHIER, new Date(f.lastModified())));
                        } else {
                            if (f.getName().endsWith(ext) || ext.equals(".*"))
                                fichiers.add(new Fichier(f.getName(), Fichier.FICHIER, new Date(f.lastModified())));
                        }
                    } else {
                        dossiers.add(new Fichier(f.getName(), Fichier.DOSSIER, null));
                    }
                }

                // Both lists sort by name ignoring case, so "b.pdf" comes after "A.pdf".
                Collections.sort(fichiers, new Comparator<Fichier>() {
                    public int compare(Fichier f1, Fichier f2) {
                        return f1.name.compareToIgnoreCase(f2.name);
                    }
                });

                Collections.sort(dossiers, new Comparator<Fichier>() {
                    public int compare(Fichier f1, Fichier f2) {
                        return f1.name.compareToIgnoreCase(f2.name);
                    }
                });

                // A new list replaces the old one rather than clearing it, so the adapter still
                // showing the old list is not changed under it. The order is "..", then folders,
                // then files. ".." is left out only when path is the storage root's parent plus
                // "/", e.g. "/mnt/" for "/mnt/sdcard".
                ListFiles = new ArrayList<Fichier>();
                if (!path.equals(sdcard.getParent() + "/")) {
                    ListFiles.add(new Fichier("..", Fichier.DOSSIER, null));
                }
                ListFiles.addAll(dossiers);
                ListFiles.addAll(fichiers);
            } else {
                ListFiles = null;
            }
            // The message carries no data; the handler reads ListFiles and path from the activity.
            Message msg = h.obtainMessage();
            h.sendMessage(msg);
        }
    }

    /**
     * Created in onPrepareDialog on the UI thread, so handleMessage runs there. The weak reference
     * lets a closed activity be collected while a listing is pending; its message is then ignored.
     */
    private static class HLIster extends Handler {

        private final WeakReference<FileExplorerActivity> ref;

        public HLIster(FileExplorerActivity activity) {
            ref = new WeakReference<FileExplorerActivity>(activity);
        }

        public void handleMessage(Message msg) {
            FileExplorerActivity activity = ref.get();
            if (activity != null) {
                if (activity.ListFiles != null) {
                    activity.LVExplorer.setAdapter(new FileExplorerAdapter(activity.ListFiles, activity));
                    activity.TVPath.setText(activity.path);
                    activity.LExplorer.setVisibility(View.VISIBLE);
                    activity.TVSdcard.setVisibility(View.GONE);
                } else {
                    activity.LExplorer.setVisibility(View.GONE);
                    activity.TVSdcard.setVisibility(View.VISIBLE);
                }
                // Dialog id 0 is the one whose preparation started this listing. It no longer
                // shows once the screen is destroyed, which also drops its managed dialogs.
                if (activity.dialog.isShowing()) activity.dismissDialog(0);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Pairs with registerReceiver in onCreate.
        unregisterReceiver(sdcardReceiver);
        super.onDestroy();
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.BOk:
                // An empty name is ignored. The name is appended to path after a "/", as a tapped
                // file's name is.
                if (ETName.getText().toString().length() != 0) {
                    Intent data = new Intent();
                    data.putExtra("path", path + "/" + ETName.getText().toString());
                    setResult(Var.ResultFileExplorer, data);
                    close();
                }
                break;
            case R.id.BAnnuler:
                close();
                break;
        }
    }

    public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long arg3) {
        // Rows come from the adapter by position, so the order is the one TLister built.
        Fichier f = (Fichier) LVExplorer.getAdapter().getItem(pos);
        if (f.type == Fichier.FICHIER) {
            if (open) {
                // A tap on a file gives a result when ext is ".*", when the file ends with ext, or,
                // when ext is shotngetExt, for a .shotnget or .certphone file.
                if (!ext.equals(".*")) {
                    if (ext.equals(shotngetExt) || f.name.endsWith(ext)) {
                        if (f.name.endsWith(shotngetExt) || f.name.endsWith(certphoneExt)) {
                            Intent data = new Intent();
                            data.putExtra("path", path + "/" + f.name);
                            setResult(Var.ResultFileExplorer, data);
                            close();
                        } else {
                            if (f.name.endsWith(ext)) {
                                Intent data = new Intent();
                                data.putExtra("path", path + "/" + f.name);
                                setResult(Var.ResultFileExplorer, data);
                                close();
                            }
                        }
                    }
                } else {
                    Intent data = new Intent();
                    data.putExtra("path", path + "/" + f.name);
                    setResult(Var.ResultFileExplorer, data);
                    close();
                }
            }
        } else {
            // Going up stops when path equals sdcard.getPath(), which has no trailing slash.
            if (f.name == "..") {
                if (!path.equals(sdcard.getPath())) {
                    // Drops a trailing or doubled slash, then everything after the last "/":
                    // "/mnt/sdcard/shotnget/docs" gives "/mnt/sdcard/shotnget", and
                    // "/mnt/sdcard/shotnget/" gives "/mnt/sdcard".
                    path = new File(path).getPath();
                    path = path.substring(0, path.lastIndexOf("/"));
                    showDialog(0);
                }
            } else {
                // A path ending in "/" gets a doubled slash here: "/mnt/sdcard/shotnget/" plus
                // "docs" gives "/mnt/sdcard/shotnget//docs", which File.getPath collapses when
                // going up.
                path = path + "/" + f.name ;
                showDialog(0);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The activity is left only when at "/". Otherwise each press goes up one level and keeps
        // a trailing slash: "/mnt/sdcard/shotnget/docs" becomes "/mnt/sdcard/shotnget/", and
        // "/mnt/sdcard/shotnget/" becomes "/mnt/sdcard/".
        if (path.equals("/")) {
            super.onBackPressed();
        } else {
            if (!path.equals("/")) {
                path = new File(path).getPath();  // drop a trailing or doubled slash
                path = path.substring(0, path.lastIndexOf("/") + 1); // go to parent
                showDialog(0);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results from child screens: RESULT_OK is passed on and this screen closes; Var.ResultMDP
        // closes it unless the "debloque" extra is true.
        switch (resultCode) {
            case RESULT_OK:
                setResult(RESULT_OK);
                close();
                break;
            case Var.ResultMDP:
                boolean mdpOk = data.getBooleanExtra("debloque", false);
                if (!mdpOk) close();
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, 1, 1, getString(R.string.opt_aide)).setIcon(android.R.drawable.ic_menu_help);
        return (true);
    }

    @Override
    public boolean onMenuItemSelected(int id, MenuItem item) {
        switch (item.getItemId()) {
            case 1:
                Intent intent = new Intent(this, HelpActivity.class);
                // The static anchor is set before starting HelpActivity so help opens at the file
                // explorer section.
                HelpActivity.ANCREAIDE = HelpActivity.ANCRE_FILE_EXPLORER;
                startActivityForResult(intent, 0);
                break;
        }

        return (super.onMenuItemSelected(id, item));
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Built once for id 0 by the managed dialog mechanism. Being cancelable, back hides the
        // spinner but the listing thread still runs, which is why HLIster checks isShowing.
        dialog = new ProgressDialog(this);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setMessage(getString(R.string.chargement_label));
        dialog.setCancelable(true);
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog d) {
        // Runs on every showDialog(0), so each folder change starts a new thread with a new
        // handler.
        dialog.setIndeterminate(true);
        Handler h = new HLIster(this);
        TLister t = new TLister(h);
        t.start();
    }

    private class SDCardReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                LExplorer.setVisibility(View.GONE);
                TVSdcard.setVisibility(View.VISIBLE);
            } else {
                LExplorer.setVisibility(View.VISIBLE);
                TVSdcard.setVisibility(View.GONE);
            }
            // After a mount or removal, listing restarts from the storage root, without a trailing
            // slash.
            path = sdcard.getPath();
            showDialog(0);
        }
    }
}
