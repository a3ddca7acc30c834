/*
 * Lists the template records in Var.ListeTmplFiches. Tapping one opens FileDetailActivity in model
 * mode for that record's type. When the detail screen returns, this screen passes RESULT_OK up and
 * closes, stays open only after a successful password unlock, and closes on any other result.
 */
package com.jaldetor.shotnget.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.jaldetor.shotnget.R;
import com.jaldetor.shotnget.adapter.ModelsAdapter;
import com.jaldetor.shotnget.data.Fiche;
import com.jaldetor.shotnget.util.Var;

public class TmplListActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    private ListView LVTypes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tmpllist);

        setLayout((LinearLayout) findViewById(R.id.LTmplList));

        // Define adapter
        ModelsAdapter adapt = new ModelsAdapter(Var.ListeTmplFiches, this);

        // Init ListView and adapter
        LVTypes = (ListView) findViewById(R.id.ListView);
        LVTypes.setOnItemClickListener(this);
        LVTypes.setAdapter(adapt);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The tapped record is read back from the adapter by position, and only its type is passed
        // on.
        Fiche t = (Fiche) LVTypes.getAdapter().getItem(position);

        Intent intent = new Intent(this, FileDetailActivity.class);
        intent.putExtra("source", "model");
        intent.putExtra("type", t.getType());
        startActivityForResult(intent, 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        switch (resultCode) {
            case RESULT_OK:

                // Passes success up to the caller before closing.
                this.setResult(RESULT_OK);

                this.close();
                break;
            case Var.ResultMDP:
                boolean mdpOk = data.getBooleanExtra("debloque", false);
                // A failed or refused unlock closes the list; a successful one keeps it open.
                if(!mdpOk){
                    this.close();
                }
                break;
            default:
                this.close();
        }
    }


    //=================================== [ Menu ] =====================================

    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, 1, 1, getString(R.string.opt_aide)).setIcon(android.R.drawable.ic_menu_help);
        return true;
    }

    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        switch (item.getItemId()) {
            case 1:

                Intent intent = new Intent(this, HelpActivity.class);
                // The help anchor is a static field, set before the help screen starts so it opens
                // at the models section.
                HelpActivity.ANCREAIDE = HelpActivity.ANCRE_MODELS_FICHE;
                startActivity(intent);


                break;
        }
        return super.onMenuItemSelected(featureId, item);
    }
}
