/*
 * Shows the list of Fiche records, narrowed by intent extras for type, URL and parameter filter,
 * and returns the tapped record's id under KEY_ID. init reads the extras, picks the source list
 * and fills the ListView; search filters that same list as the user types. Menu options open
 * another instance of this activity with options hidden, to pick another account or file, or start
 * creating a file through template selection or FileDetailActivity. onActivityResult passes an id
 * chosen by a child screen up to this screen's caller, and otherwise re-runs init to reload the
 * list.
 */
package com.jaldetor.shotnget.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.actionbarsherlock.widget.SearchView;
import com.jaldetor.shotnget.R;
import com.jaldetor.shotnget.adapter.FilesAdapter;
import com.jaldetor.shotnget.data.Fiche;
import com.jaldetor.shotnget.data.FilesManager;
import com.jaldetor.shotnget.data.FilesManager2;
import com.jaldetor.shotnget.util.Var;

import java.net.MalformedURLException;
import java.util.ArrayList;

public class FileSelectionActivity extends SherlockBaseActivity implements AdapterView.OnItemClickListener {


    /**
     * Extra keys read by init; KEY_ID also carries the selected Fiche id in every result intent.
     */
    public static final String KEY_ID = "id";
    public static final String KEY_TITLE = "title";
    public static final String KEY_FILE_TYPE = "fileType";
    public static final String KEY_URL = "url";
    public static final String KEY_FILTER = "filter";
    public static final String KEY_TEMPLATE_SETTED = "templateSetted";
    public static final String KEY_HIDE_OPTIONS = "hideOptions";

    /**
     * This constant hides the inherited RESULT_OK, so every setResult here sends 0.
     */
    public static final int RESULT_OK = 0;
    /**
     * Request codes told apart in onActivityResult; other requests (template list, 2023, 0) fall
     * through to init.
     */
    private static final int REQUEST_SELEC_ACCOUNT = 1;
    private static final int REQUEST_SELEC_FILE = 2;
    private static final int REQUEST_SELEC_TEMPLATE = 3;

    private ListView fileList;
    private ArrayList<Fiche> files;
    private String title;
    private String fileType;
    private String filter;
    private String url;
    private boolean templateSetted;
    private boolean hideOptions;

    private SearchView searchView;
    private MenuItem searchMenuItem;
    private LinearLayout searchLayout;
    private LinearLayout filesLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fileselection);
        // If init throws, the trace is printed and the activity stays open with whatever init set
        // up before the throw.
        try {
            init();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // With an id and a url, the url is first added to the chosen Fiche through
            // FilesManager2.addUrlParam; the id is then returned and the screen closes. No data
            // returns without reloading; data without an id breaks to init.
            case REQUEST_SELEC_ACCOUNT: {
                if (data != null) {
                    String id = data.getStringExtra(KEY_ID);
                    if (id != null) {
                        if (url != null) {
                            Fiche file = FilesManager.GetFiche(id);
                            FilesManager2.addUrlParam(getApplicationContext(), file, url);
                        }
                        Intent resultData = new Intent();
                        resultData.putExtra(KEY_ID, id);
                        setResult(RESULT_OK, resultData);
                        close();
                        return;
                    }
                } else return;
            }
            break;
            // Same as the account case, without touching the url.
            case REQUEST_SELEC_FILE: {
                if (data != null) {
                    String id = data.getStringExtra(KEY_ID);
                    if (id != null) {
                        Intent resultData = new Intent();
                        resultData.putExtra(KEY_ID, id);
                        setResult(RESULT_OK, resultData);
                        close();
                        return;
                    }
                } else return;
            }
            break;
        }

        // Reached after the template or detail screens return, or when a child returned data
        // without an id, so a newly created file can appear.
        try {
            init();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    public void onItemClick(AdapterView<?> adapter, View view, int position, long arg3) {
        Fiche file = (Fiche) adapter.getItemAtPosition(position);
        Intent data = new Intent();
        data.putExtra(KEY_ID, file.getId());
        setResult(RESULT_OK, data);
        close();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Single "details" item; onContextItemSelected does not check the item id and opens
        // FileDetailActivity with source "fiche" for the long-pressed row.
        menu.add(2, 0, 0, getString(R.string.opt_details));
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        Fiche fiche = (Fiche) fileList.getAdapter().getItem(menuInfo.position);
        Intent intent = new Intent(this, FileDetailActivity.class);
        intent.putExtra("source", "fiche");
        intent.putExtra("id", fiche.getId());
        startActivityForResult(intent, 0);
        return super.onContextItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Uses the searchView that init creates; the collapse flag lets the item shrink back to
        // its icon.
        searchMenuItem = menu.add("Search");
        searchMenuItem.setIcon(R.drawable.abs__ic_search).setActionView(searchView).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

        SubMenu subMenu1 = menu.addSubMenu(1, 1, 1, "plus");
        MenuItem subMenu1Item = subMenu1.getItem();
        subMenu1Item.setIcon(R.drawable.ic_plus_menu);
        subMenu1Item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        // Ids 2, 3 and 4 are handled in onMenuItemSelected. Child instances get KEY_HIDE_OPTIONS,
        // so they show only search and the empty submenu. "Select other account" needs fileType
        // "WEBACCOUNT" and a url.
        if (!hideOptions) {

            if (fileType != null && fileType.equals("WEBACCOUNT") && url != null) {
                subMenu1.add(1, 2, 2, getString(R.string.selectOtherAccount)).setIcon(android.R.drawable.ic_menu_add);
            }

            subMenu1.add(1, 3, 3, getString(R.string.selectOtherFile)).setIcon(android.R.drawable.ic_menu_add);
            subMenu1.add(1, 4, 4, getString(R.string.createNewFile)).setIcon(android.R.drawable.ic_menu_add);
        }
        return true;
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case 2:
                selectOtherAccount();
                break;
            case 3:
                selectOtherFile();
                break;
            case 4:
                createNewFile();
                break;
        }
        return super.onMenuItemSelected(featureId, item);
    }

    private class OnSearchViewQuerryTextChange implements SearchView.OnQueryTextListener {

        @Override
        public boolean onQueryTextSubmit(String query) {
            // Submitting restores the full list and collapses the search view; typing filters live
            // through onQueryTextChange.
            search("");
            searchMenuItem.collapseActionView();
            return true;
        }

        @Override
        public boolean onQueryTextChange(String newText) {
            search(newText);
            return true;
        }
    }

    //
// ACTIONS
//

    private void selectOtherAccount() {
        // The child gets this fileType but neither url nor filter, so it lists every record of
        // that type.
        Intent intent = new Intent(this, FileSelectionActivity.class);
        intent.putExtra(KEY_HIDE_OPTIONS, true);
        intent.putExtra(FileSelectionActivity.KEY_FILE_TYPE, fileType);
        startActivityForResult(intent, REQUEST_SELEC_ACCOUNT);
    }

    private void selectOtherFile() {
        Intent intent = new Intent(this, FileSelectionActivity.class);
        intent.putExtra(KEY_HIDE_OPTIONS, true);
        startActivityForResult(intent, REQUEST_SELEC_FILE);
    }

    private void createNewFile() {
        // KEY_TEMPLATE_SETTED picks the detail screen directly; otherwise the template list is
        // shown first.
        if (templateSetted) openFileDetail();
        else openTemplateSelection();
    }

    private void openFileDetail() {
        Intent intent = new Intent(this, FileDetailActivity.class);
        intent.putExtra("savemodel", true);
        intent.putExtra("source", "modeltemp");
        // 2023 matches no case in onActivityResult, so its return reloads the list through init.
        startActivityForResult(intent, 2023);
    }

    private void openTemplateSelection() {
        Intent i = new Intent(this, TmplListActivity.class);
        startActivityForResult(i, REQUEST_SELEC_TEMPLATE);
    }

    //
// SEARCH
//

    private void search(String text) {
        // Always filters this.files, the list init built, not the last search result, so deleting
        // characters widens the result again. An empty result shows searchLayout instead of the
        // list.
        ArrayList<Fiche> files = FilesManager2.getFilesWithsearch(this.files, text);
        FilesAdapter adapter = new FilesAdapter(files, getApplicationContext(), true);
        fileList.setAdapter(adapter);
        if (adapter.getCount() == 0) {
            filesLayout.setVisibility(View.GONE);
            searchLayout.setVisibility(View.VISIBLE);
        } else {
            filesLayout.setVisibility(View.VISIBLE);
            searchLayout.setVisibility(View.GONE);
        }
    }

    //
// INIT
//

    private void init() throws MalformedURLException {

        searchLayout = (LinearLayout) findViewById(R.id.searchLayout);
        searchLayout.setVisibility(View.GONE);

        fileList = (ListView) findViewById(R.id.ListView);
        fileList.setOnItemClickListener(this);
        fileList.setOnCreateContextMenuListener(this);

        filesLayout = (LinearLayout) findViewById(R.id.ListLayout);

        // Built with the action bar's themed context; closing it restores the full list.
        searchView = new SearchView(getSupportActionBar().getThemedContext());
        searchView.setQueryHint(getString(R.string.fiches_etrecherche));
        searchView.setOnQueryTextListener(new OnSearchViewQuerryTextChange());
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                search("");
                return true;
            }
        });

        // Without extras the fields keep their defaults (null and false), which lists
        // Var.ListeFiches with every option shown.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            title = extras.getString(KEY_TITLE);
            fileType = extras.getString(KEY_FILE_TYPE);
            filter = extras.getString(KEY_FILTER);
            url = extras.getString(KEY_URL);
            templateSetted = extras.getBoolean(KEY_TEMPLATE_SETTED, false);
            hideOptions = extras.getBoolean(KEY_HIDE_OPTIONS, false);
        }

        // Hidden options also hide the two prompts about creating a file.
        if (hideOptions) {
            findViewById(R.id.createTextView1).setVisibility(View.GONE);
            findViewById(R.id.createTextView2).setVisibility(View.GONE);
        }

        if (title != null) getSupportActionBar().setTitle(title);

        files = new ArrayList<Fiche>();

        // Source is the records of fileType, or else the shared Var.ListeFiches; url and then
        // filter narrow it, each step taking the previous result.
        if (fileType != null) {
            // récup suivant le type
            files = FilesManager2.getFilesWithType(fileType);
        } else {
            files = Var.ListeFiches;
        }

        if (url != null) {
            files = FilesManager2.getFilesWithUrl(files, url);
        }

        if (filter != null) {
            files = FilesManager2.getFilesWithParam(files, filter);
        }

        // Same empty/non-empty switch as search, so an empty source shows searchLayout.
        FilesAdapter adapter = new FilesAdapter(files, getApplicationContext(), true);
        fileList.setAdapter(adapter);
        if (adapter.getCount() == 0) {
            filesLayout.setVisibility(View.GONE);
            searchLayout.setVisibility(View.VISIBLE);
        } else {
            filesLayout.setVisibility(View.VISIBLE);
            searchLayout.setVisibility(View.GONE);
        }
    }

}
