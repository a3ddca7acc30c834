package com.jaldetor.shotngetcore.command;

import com.jaldetor.shotngetcore.i.IProcecessable;
import com.jaldetor.shotngetcore.i.ISerializable;

/**
 * Classe abstraite qui definie une commande Shot&Get.
 */
public abstract class Command implements ISerializable, IProcecessable {
	private final String value;
	/**
	 * Both flags start false. RequestActivity.validation accepts a command only when valid is true
	 * and modified is false.
	 */
	private boolean isValide;
	private boolean hasModified;

	/**
	 * Instancie une nouvelle commande.
	 * 
	 * @param value la valeur de l'attribut "VALUE" de la commande
	 */
	public Command(String value) {
		this.value = value;
		isValide = false;
		hasModified = false;
	}

	/**
	 * Obtient la valeur de l'attribut "VALUE" de la commande.
	 * 
	 * @return la chaine correspondant a l'attribut "VALUE" de la commande
	 */
	public String getValue() {
		return value;
	}

	public void setValide(boolean isValide) {
		this.isValide = isValide;
	}

	public boolean isValide() {
		return isValide;
	}

	public void setModified(boolean hasModified) {
		this.hasModified = hasModified;
	}

	public boolean hasModified() {
		return hasModified;
	}
}
