package com.jaldetor.shotnget.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.jaldetor.shotnget.R;

/**Un fenêtre de confirmation. Elle renvoie soit {@link #RESULT_YES} soit {@link #RESULT_NO} en fonction du bouton qui a été cliqué
 */
public class ConfirmationActivity extends Activity implements View.OnClickListener {
	
	/**La clé pour modifier le titre, à utiliser dans l'intent*/
	public static final String KEY_TITLE = "title";
	/**La clé pour modifier le texte, à utiliser dans l'intent*/
	public static final String KEY_TEXT = "text";
	/**La clé pour modifier le texte d'acceptation, à utiliser dans l'intent*/
	public static final String KEY_YES = "yes";
	/**La clé pour modifier le texte de refus, à utiliser dans l'intent*/
	public static final String KEY_NO = "no";
	/**Le code de retour du résultat de cette activité en cas d'acceptation*/
	public static final int RESULT_YES = 1;
	/**Le code de retour du résultat de cette activité en cas de refus*/
	public static final int RESULT_NO = 2;
	/**La clé du résultat*/
	public static final String KEY_RESULT = "result";

	/** {@inheritDoc} */
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.confirmation);
        
        //Pour que la fenêtre soit toujours de la même taille
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
		// Width is fixed at 90% of the screen, so 1080 px gives 972 px. Height follows the
		// content.
		int width = (int) (displayMetrics.widthPixels * 0.9);
		getWindow().setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);
        
        Intent intent = getIntent();
        String str;
        //Si on veut modifier le titre d'après ce qu'a envoyé l'activity appelante
        if ((str = intent.getStringExtra(KEY_TITLE)) != null) setTitle(str);
        //Idem pour le texte
        if ((str = intent.getStringExtra(KEY_TEXT)) != null) ((TextView) findViewById(R.id.text)).setText(str);
        //Ainsi que le texte du bouton "Non"
        Button no = (Button) findViewById(R.id.no);
        no.setOnClickListener(this);
        if ((str = intent.getStringExtra(KEY_NO)) != null) no.setText(str);
        //et le texte du bouton "Oui"
        Button yes = (Button) findViewById(R.id.yes);
        yes.setOnClickListener(this);
        if ((str = intent.getStringExtra(KEY_YES)) != null) yes.setText(str);
        
	}

	/** {@inheritDoc} */
	public void onClick(View v) {
		// result stays 0 if the view is neither button.
		int result = 0;
		//S'il a cliqué sur Non
		if (v.getId() == R.id.no) result = RESULT_NO;
		//S'il a cliqué sur Oui
		if (v.getId() == R.id.yes) result = RESULT_YES;

		Intent intent = new Intent();
		intent.putExtra(KEY_RESULT, result);
        // The choice is only in the KEY_RESULT extra; the result code is always RESULT_CANCELED,
        // so callers must read the extra.
        setResult(RESULT_CANCELED, intent);
        finish();
	}
}
