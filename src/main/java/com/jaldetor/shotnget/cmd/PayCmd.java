/*
 * Runs a PAY command. The constructor copies the CREDITCARD model, keeping only the params that
 * are not "S" and not "N", with empty values, and the command stays invalid until that model is
 * filled. handleTratement either offers to create a card entry or opens the payment screen with
 * label, amount, currency and bank data. handleFinTraitement fills the model from the returned
 * entry, or relaunches the payment screen when asked. Var.modeltemp is the shared field through
 * which each launched screen's model is handed over, so it is set right before every launch.
 * serializer writes the payment fields, followed by the model.
 */
package com.jaldetor.shotnget.cmd;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;

import com.jaldetor.shotnget.R;
import com.jaldetor.shotnget.activity.FileDetailActivity;
import com.jaldetor.shotnget.activity.PaymentActivity;
import com.jaldetor.shotnget.activity.ShotActivity;
import com.jaldetor.shotnget.data.DataManager;
import com.jaldetor.shotnget.data.Fiche;
import com.jaldetor.shotnget.data.FilesManager;
import com.jaldetor.shotnget.data.Param;
import com.jaldetor.shotnget.data.Trace;
import com.jaldetor.shotnget.data.TracesManager;
import com.jaldetor.shotnget.util.Var;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlSerializer;

public class PayCmd extends Cmd{
	public static String VALUE = "PAY";
	private String label;
	private double amount;
	private String devise;
	private String bankname;
	private String bankurl;
	private String confurl;	
	
	public PayCmd() {
		super(VALUE);
		// Stays invalid until an entry has been applied to the model in handleFinTraitement.
		setValide(false);
		// A null result for "CREDITCARD" would throw here, since its type is read right away.
		Fiche model = DataManager.GetModel("CREDITCARD");
		Fiche modelTemp = new Fiche();
		modelTemp.setType(model.getType());
		modelTemp.setDisplay(model.getDisplay());
		ArrayList<Param> params = new ArrayList<Param>();
		for (Param p: model.getParams()){
			// For example, a param with sec "S", or with opt "RN", is dropped. The kept ones are
			// copied and their values cleared, so no stored card data travels in the model.
			if (!p.getSec().equals("S") && !p.getOpt().contains("N")){ //  on ne retient pas les S ni les N
				Param pTemp = p.copy(null);
				pTemp.setValue(null);
				params.add(pTemp);
			}			
		}			
		modelTemp.setParams(params);
		setModel(modelTemp);
	}

	@Override
	public boolean handleTratement(ShotActivity activity) {
		activity.dismissDialog(0);
		String nb = FilesManager.getNbFiches("CREDITCARD");		
		// A null count means no stored card entries, so the user is asked to create one instead of
		// paying.
		if (nb == null){ // si aucune fiches
			msgBoxCreationCB(activity);
		}else{		
			Var.modeltemp = getModel();
			Intent intent = new Intent(activity, PaymentActivity.class);
			String id = FilesManager.getNbFiches("CREDITCARD");
			if (id != null && id != "multi")
				intent.putExtra("id", id); // si une fiche on transmet
			setDatas(intent);
			activity.startActivityForResult(intent,ShotActivity.REQUEST_CMD_PAY); // payment
		}		
		// Returns false on both paths, because a screen or a dialog result is always awaited.
		return false;
	}

	@Override
	public boolean handleFinTraitement(ShotActivity activity, Intent data) {
		if (data!=null){
			String id = data.getStringExtra("id");
			if (id!=null){
				// A returned id means an entry was picked; its values fill the model and the
				// command is done.
				Fiche fiche = FilesManager.GetFiche(id);				
				remplirFiche(fiche, false);	
                return true;
			}else{
				// Without an id, a true "suivant" flag relaunches the payment screen the same way
				// handleTratement does; any other answer records a cancel trace.
				boolean suivant = data.getBooleanExtra("suivant", false);
				if (suivant==true){	                    
					Var.modeltemp = getModel();
					Intent intent = new Intent(activity, PaymentActivity.class);
					String idCb = FilesManager.getNbFiches("CREDITCARD");
					if (idCb != null && idCb != "multi")
                        intent.putExtra("id", idCb); // si une fiche on transmet
                    setDatas(intent);
                    activity.startActivityForResult(intent,ShotActivity.REQUEST_CMD_PAY); // payment
				}else{
					TracesManager.addErrorTrace(activity, "", Trace.ERROR_CERTPHONE_COMMAND_CANCELED, ShotActivity.rand, false);						
				}
				return false;
			}
		}else{
			TracesManager.addErrorTrace(activity, "", Trace.ERROR_CERTPHONE_COMMAND_CANCELED, ShotActivity.rand, false);
		}
		return false;
	}
	
	
	/**
	 * The dialog can't be dismissed without a choice. "Yes" opens the detail screen to save a new
	 * entry built from the model under REQUEST_CMD_PAY_CREATION, and "No" records a cancel trace.
	 */
	private void msgBoxCreationCB(final Activity activity){
		final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage(activity.getString(R.string.msgbox_creercb))
		.setCancelable(false)
		.setPositiveButton(activity.getString(R.string.msgbox_boui), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				
				Var.modeltemp = getModel();
				Intent intent = new Intent(activity, FileDetailActivity.class);				
				intent.putExtra("savemodel", true);
				intent.putExtra("source", "modeltemp");
				activity.startActivityForResult(intent,ShotActivity.REQUEST_CMD_PAY_CREATION); // file detail, save model

			}
		})
		.setNegativeButton(activity.getString(R.string.msgbox_bnon), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				TracesManager.addErrorTrace(activity, "", Trace.ERROR_CERTPHONE_COMMAND_CANCELED, ShotActivity.rand, false);

			}
		});
		final AlertDialog alert = builder.create();			
		alert.show();
	}
	
	/**
	 * The getters turn null strings into "", so these extras always carry a value; "mnt" is a
	 * double.
	 */
	private void setDatas(Intent intent){
		intent.putExtra("label", getLabel());
		intent.putExtra("mnt", getAmount());
		intent.putExtra("devise", getDevise());
		intent.putExtra("bankname", getBankname());
		intent.putExtra("bankurl", getBankurl());
	}
	
	@Override
	public void serializer(XmlSerializer serializer, byte[] kpub) {
		try {			
			serializer.startTag(null, "CMD");
			serializer.attribute(null, "VALUE", VALUE);
			if (label!=null){
				serializer.startTag(null, "LABEL");
				serializer.text(getLabel());
				serializer.endTag(null, "LABEL");
			}
			// AMOUNT and CURRENCY are always written. The amount is string-concatenated, so 10
			// becomes "10.0", and an unset currency is written as "".
			serializer.startTag(null, "AMOUNT");
			serializer.text(""+getAmount());
			serializer.endTag(null, "AMOUNT");		
			
			serializer.startTag(null, "CURRENCY");
			serializer.text(getDevise());
			serializer.endTag(null, "CURRENCY");		

			if (bankname!=null){
				serializer.startTag(null, "BANKNAME");
				serializer.text(getBankname());
				serializer.endTag(null, "BANKNAME");			
			}
			if (bankurl!=null){
				serializer.startTag(null, "BANKURL");
				serializer.text(getBankurl());
				serializer.endTag(null, "BANKURL");
			}
			
			if (confurl!=null){
				serializer.startTag(null, "CONFURL");
				serializer.text(getConfurl());
				serializer.endTag(null, "CONFURL");
			}
			
			// The model is written last, after every optional element.
			getModel().serialiser(serializer, kpub, false,false); // on envoi le model à la fin
			
			serializer.endTag(null, "CMD");
		} catch (IllegalArgumentException e) {
			Log.i("", ""+e.toString());
		} catch (IllegalStateException e) {
			Log.i("", ""+e.toString());
		} catch (IOException e) {
			Log.i("", ""+e.toString());
		}		
	}
	public String getLabel() {
		return label==null?"":label;
	}
	public void setLabel(String label) {
		this.label = label;
	}
	public double getAmount() {
		return amount;
	}
	public void setAmount(double amount) {
		this.amount = amount;		
	}
	
	/**
	 * Any parse failure, including null input or a comma decimal such as "12,5", leaves the amount
	 * at 0.
	 */
	public void setAmount(String amout) {
		try{
			this.amount = Double.parseDouble(amout);		
		}catch(Exception e){
			this.amount = 0;
		}
	}

	
	public String getDevise() {
		return devise!=null?devise:"";
	}
	public void setDevise(String devise) {
		this.devise = devise;
	}
	public String getBankname() {
		return bankname!=null?bankname:"";
	}
	public void setBankname(String bankname) {
		this.bankname = bankname;
	}
	public String getBankurl() {
		return bankurl==null?"":bankurl;
	}
	public void setBankurl(String bankurl) {
		this.bankurl = bankurl;
	}
	
	public void setConfurl(String confurl) {
		this.confurl = confurl;
	}
	public String getConfurl() {
		return confurl==null?"":confurl;
	}

}
