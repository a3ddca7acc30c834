/*
 * Shows, in one sectioned list, the parameters of every fiche held by the commands in
 * ShotActivity.CmdTraitee, and lets the user edit any of them through ParamEditionActivity. The
 * Param being edited travels through the static Var.paramTemp, and image values through
 * Var.imgTemp. The list is rebuilt after each edit. Sections are numbered in the order
 * chargerFiches adds them, and onActivityResult repeats that same walk to find which command
 * changed. Valider checks the mandatory fields, offers to save any modified command, asks for
 * confirmation when a PayCmd is present, and then returns "valide" to the caller.
 */
package com.jaldetor.shotnget.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.jaldetor.shotnget.R;
import com.jaldetor.shotnget.adapter.ParametersAdapter;
import com.jaldetor.shotnget.adapter.SectionedListAdapter;
import com.jaldetor.shotnget.cmd.AuthCmd;
import com.jaldetor.shotnget.cmd.Cmd;
import com.jaldetor.shotnget.cmd.PayCmd;
import com.jaldetor.shotnget.cmd.ReadCmd2;
import com.jaldetor.shotnget.data.DataManager;
import com.jaldetor.shotnget.data.Fiche;
import com.jaldetor.shotnget.data.FilesManager;
import com.jaldetor.shotnget.data.Param;
import com.jaldetor.shotnget.data.ParamTypesValues;
import com.jaldetor.shotnget.util.Var;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class ValidationActivity extends BaseActivity implements AdapterView.OnItemClickListener {
	//UI
	private ListView LVRecapitulatif;
	private Button BValider;
	private Button Bannuler;
	//Données
	private PayCmd payCmd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.validation);
		setLayout((LinearLayout) findViewById(R.id.LValidation));
		
		// Boutons
		BValider = (Button) findViewById(R.id.BValider);
		BValider.setOnClickListener(new OnBValiderClickListener());
		Bannuler = (Button) findViewById(R.id.BAnnuler);
		Bannuler.setOnClickListener(new OnBAnnulerClickListener());

		// Liste des fiches
		LVRecapitulatif = (ListView) findViewById(R.id.ListView);
		LVRecapitulatif.setOnItemClickListener(this);
		// Passing -1 (or any value of 0 or below) builds the list without scrolling.
		chargerFiches(-1);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		Param param = (Param) LVRecapitulatif.getAdapter().getItem(pos);
		String kb = param.getKb();
		// Image values are kept in Var.imgTemp and cleared from the Param before it is handed
		// over. They are put back when the edit returns.
		if (kb.equals(ParamTypesValues.kb_img) || kb.equals(ParamTypesValues.kb_imgsel)) {
			Var.imgTemp = param.getValue(null);
			param.setValue(null);
		}
		// Ouvrir l'activité d'edition d'un paramètre
		Var.paramTemp = param;
		Intent intent = new Intent(this, ParamEditionActivity.class);
		intent.putExtra("pos", pos);
		// Acces au type de la fiche dont le parametre fait parti
		String pId = Var.paramTemp.getId();
		Fiche fiche = null;
		// The fiche whose id is a prefix of the parameter id is the owner; if several match, the
		// last one wins.
		for (Cmd cmd : ShotActivity.CmdTraitee) {
			Fiche f = cmd.getModel();
			if (f != null && pId.startsWith(f.getId())) {
				fiche = f;
			}
		}
		if (fiche != null) {
			intent.putExtra("typefiche", fiche.getType());
		}
		// Transmettre la taille et le type du mot de passe attendus
		if (kb.equals(ParamTypesValues.kb_pwd) && ShotActivity.cmdEnCours != null
            && ShotActivity.cmdEnCours.getValue().equals(AuthCmd.VALUE)) {
			intent.putExtra("taillepwd", ((AuthCmd)ShotActivity.cmdEnCours).getSizepwd());
			intent.putExtra("typepwd", ((AuthCmd)ShotActivity.cmdEnCours).getTypepwd());
		}
		startActivityForResult(intent, 0);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (resultCode) {
			case RESULT_OK:
				setResult(RESULT_OK);
				close();
				break;
			case Var.ResultMDP:
				boolean mdpOk = data.getBooleanExtra("debloque", false);
				if (!mdpOk) {
					close();
				}
				break;
			case Var.ResultModifParam: {
				// Edition d'un paramètre
				if (data != null) {
					boolean supprimer = data.getBooleanExtra("supprimer", false);
					if (!supprimer) {
						// Stocker la dernière valeur du mot de passe dans
						// la nouvelle clé OLDPWD
						String oldValue = data.getStringExtra("oldValue");
						int pos = data.getIntExtra("pos", -1);
						String value = new String(Var.paramTemp.getValue(null));
						String kb = Var.paramTemp.getKb();
						// When a password has changed from a non-empty old value, that old value
						// is kept as a new OLDPWD parameter in the owning fiche.
						if (kb.equals(ParamTypesValues.kb_pwd) && oldValue != null) {
							if (!oldValue.equals("") && !(oldValue.equals(value))) {
								// Créer une nouvelle clé
								// OLDPWD
								Param pOldPassword = DataManager.GetTmplParam("OLDPWD").copy(null);
								if (pOldPassword != null) {
									pOldPassword.setValue(oldValue);
									// Ajouter la date du jour au nom du
									// paramètre
									SimpleDateFormat format = new SimpleDateFormat("dd/MM/yy HH:mm:ss");
									String date = format.format(new Date());
									pOldPassword.setDisplayname(pOldPassword.getDisplayname() + " (" + date + ")");
									// Acces au type de la fiche dont le
									// parametre fait parti
									String pId = Var.paramTemp.getId();
									Fiche fiche = null;
									for (Cmd cmd : ShotActivity.CmdTraitee) {
										Fiche f = cmd.getModel();
										if (f != null && pId.startsWith(f.getId())) {
											fiche = f;
										}
									}
									if (fiche != null) {
										// Ajout de l'ancien mot de
										// passe dans la fiche en cours
										fiche.AjouterParam(pOldPassword);
									}
								}
							}
						} else if (kb.equals(ParamTypesValues.kb_img) || kb.equals(ParamTypesValues.kb_imgsel)) {
							// The image taken out in onItemClick is restored, whatever the edit
							// did.
							Var.paramTemp.setValue(Var.imgTemp);
						}
						// Sections are counted from 1, as chargerFiches adds them: one for a command
						// with a model, one per fiche of a ReadCmd2 without one. The command of that
						// section is marked modified, so Valider offers to save it.
						int numSection = ((SectionedListAdapter) LVRecapitulatif.getAdapter()).getNumSection();
						int num = 0;
						for (Cmd cmd : ShotActivity.CmdTraitee) {
							Fiche model = cmd.getModel();
							if (model != null) {
								num++;
								if (num == numSection) {
									cmd.setModification(true);
								}
							} else if (cmd.getValue().equals(ReadCmd2.VALUE)) {
								for (Fiche f : ((ReadCmd2) cmd).getModels()) {
									num++;
									if (num == numSection) {
										cmd.setModification(true);
									}
								}
							}
						}
						// The keyboard is hidden before the list is rebuilt.
						getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
						// The rebuild scrolls to the edited row minus 2. For example, pos 5
						// selects row 3, while pos 2 or below leaves the list at the top.
						chargerFiches(pos - 2);
					}
				}
			} break;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, Menu.FIRST, Menu.FIRST, getString(R.string.opt_aide)).setIcon(android.R.drawable.ic_menu_help);
		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		Intent intent;
		switch (item.getItemId()) {
			case Menu.FIRST:
				intent = new Intent(this, HelpActivity.class);
				HelpActivity.ANCREAIDE = HelpActivity.ANCRE_VALIDATION;
				startActivityForResult(intent, 0);
				break;
		}
		return super.onMenuItemSelected(featureId, item);
	}

	/***********************************************************************************************
	 * 
	 * METHODES IMPLEMENTEES
	 *
	 **********************************************************************************************/

	private class OnBAnnulerClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			close();
		}
	}

	private class OnBValiderClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// S'il existe des champs vides et obligatoires
			// --> Verifier : Tous les paramètres ayant les options M doivent
			// être non vides.
			if (verifParams()) {
				// payCmd keeps the last PayCmd found, and a single modified command is enough to
				// offer saving.
				boolean modifications = false;
				payCmd = null;
				for (Cmd cmd : ShotActivity.CmdTraitee) {
					if (cmd.getValue().equals(PayCmd.VALUE)) {
						payCmd = (PayCmd) cmd;
					}
					if (cmd.isModification()) {
						modifications = true;
					}
				}
				if (modifications) {
					msgboxSauvegarder();
				} else {
					valider();
				}
			} else {
				Toast.makeText(ValidationActivity.this,
					getString(R.string.dichedetails_toast_champs_obligatoires), Toast.LENGTH_SHORT).show();
			}
		}
	}

	/***********************************************************************************************
	 * 
	 * METHODES PRIVEES
	 *
	 **********************************************************************************************/

    private void chargerFiches(int pos) {
        // A new adapter is built on each call. Commands with a model add one section each; a
        // ReadCmd2 without a model adds one section per fiche; any other command adds nothing.
        SectionedListAdapter adapt = new SectionedListAdapter(this, true);
        for (Cmd cmd : ShotActivity.CmdTraitee) {
            Fiche model = cmd.getModel();
            if (model != null) {
                String typeDisplay = model.getType();
                // The template's display label replaces the raw type when one matches, and the
                // last match wins. Otherwise the type itself is shown, as in "name (type)".
                for (Fiche m : Var.ListeTmplFiches) {
                    if (m.getType().equals(typeDisplay)) {
                        typeDisplay = m.getDisplay();
                    }
                }
                String display = model.getName() + " (" + typeDisplay + ")";
                adapt.addSection(display, model.getType(),
                    new ParametersAdapter(model.getParams(), this, model.getuKey(), true));
            } else if (model == null && cmd.getValue().equals(ReadCmd2.VALUE)) {
                ArrayList<Fiche> models = ((ReadCmd2) cmd).getModels();
                for (Fiche f : models) {
                    String typeDisplay = f.getType();
                    for (Fiche m : Var.ListeTmplFiches) {
                        if (m.getType().equals(typeDisplay)) {
                            typeDisplay = m.getDisplay();
                        }
                    }
                    String display = f.getName() + " (" + typeDisplay + ")";
                    adapt.addSection(display, f.getType(), new ParametersAdapter(f.getParams(),
                        this, f.getuKey(), true));
                }
            }
        }
        LVRecapitulatif.setAdapter(adapt);
        if (pos > 0) {
            LVRecapitulatif.setSelection(pos);
        }
    }

    private void valider() {
        for ( Cmd cmd : ShotActivity.CmdTraitee ) {
            // The model of an AuthCmd that is not valid is left in Var.modeltemp for the caller.
            if ( cmd.getValue().equals(AuthCmd.VALUE) && cmd.isValide() == false ) {
                Var.modeltemp = cmd.getModel();
            }
        }

        // With no payment the result is the same as a confirmed payment: RESULT_CANCELED carrying
        // "valide" true.
        if ( payCmd == null ) {
            Intent data = new Intent();
            data.putExtra("valide", true);
            setResult(RESULT_CANCELED, data);
            close();
        } else {
            showPayConfirDialog();
        }
    }

    private void showPayConfirDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String msg = getString(R.string.validation_confirm_pay);
        String ammount = payCmd.getAmount() + " " + payCmd.getDevise();
        // "%s" in the message is replaced by amount and currency, so amount 12 with devise EUR
        // reads "12 EUR".
        msg = msg.replace("%s", ammount);
        builder.setMessage(msg)
            .setCancelable(false)
            .setPositiveButton(getString(R.string.validation_bconfirm), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    Intent data = new Intent();
                    data.putExtra("valide", true);
                    setResult(RESULT_CANCELED, data);
                    close();
                }
            })
            .setNegativeButton(getString(R.string.validation_bannuler), new DialogInterface.OnClickListener() {
                // Cancelling only closes the dialog, and the user stays on this screen.
                public void onClick(DialogInterface dialog, int id) {
                }
            });
        AlertDialog alert = builder.create();
        alert.show();
    }

    private void msgboxSauvegarder() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.validation_sauvegarder))
            .setCancelable(false)
            .setPositiveButton(getString(R.string.msgbox_boui), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // An AuthCmd is saved only when isNeedSave() is false, and every other command
                    // is always passed on. sauvegarderFiche itself skips commands that were not
                    // modified.
                    for (Cmd cmd : ShotActivity.CmdTraitee) {
                        if (cmd.getValue().equals(AuthCmd.VALUE)) {
                            AuthCmd auth = (AuthCmd) cmd;
                            if (auth.isNeedSave() == false) {
                                sauvegarderFiche(cmd);
                            }
                        } else if (!cmd.getValue().equals(AuthCmd.VALUE)) {
                            sauvegarderFiche(cmd);
                        }
                    }
                    // Valider
                    valider();
                }
            })
            .setNegativeButton(getString(R.string.msgbox_bnon), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    valider();
                }
            });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * A command with a model is saved through FilesManager from cmd.MAJFiche(null). A ReadCmd2
     * without a model saves its own fiches through MAJFiche(this).
     */
    private void sauvegarderFiche(Cmd cmd) {
        if (cmd.isModification()) {
            if (cmd.getModel() != null) {
                FilesManager.SauvegarderFiche(true, cmd.MAJFiche(null), this, null, true, false);
            } else if (cmd.getModel() == null && cmd.getValue().equals(ReadCmd2.VALUE)) {
                ((ReadCmd2) cmd).MAJFiche(this);
            }
        }
    }

    /**
     * A parameter whose option string contains "M" and whose value is empty fails the check. For
     * example, opt "M" with value "" makes this return false. Only commands with a model are
     * checked, so the fiches of a model-less ReadCmd2 are not checked.
     */
    private boolean verifParams() {
        boolean ok = true;
        for (Cmd cmd : ShotActivity.CmdTraitee) {
            Fiche model = cmd.getModel();
            if (model != null) {
                for (Param p : model.getParams()) {
                    if (new String(p.getValue(model.getuKey())).equals("")
                        && p.getOpt().contains("M")) {
                        ok = false;
                    }
                }
            }
        }
        return ok;
    }
}
