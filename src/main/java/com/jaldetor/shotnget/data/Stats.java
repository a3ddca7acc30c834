/*
 * Holds a set of usage counters, some device details and a list of Trace events, and writes them
 * all as one STATS XML element through an XmlSerializer the caller supplies. Callers fill it
 * through the setters or addTrace, then call serializer inside a document they have already
 * started and will end themselves. The addInfos flag picks one of two forms: a short form with the
 * four counters and the traces, or a long form that also carries the version, the device fields
 * and two more counts.
 */
package com.jaldetor.shotnget.data;

import com.jaldetor.shotnget.util.Var;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import org.xmlpull.v1.XmlSerializer;

public class Stats {

	private int nbscan;
	private int nbscansg;
	private int nbactiv;
	private int nbplugin;
	private int nbcpdatas;
	private int nbparams;

	private String imei;
	private String model;
	private String os;
	private String lang;
	private String country;
	/**
	 * Created empty by the constructor; setTraces stores the caller's list object itself, so later
	 * addTrace calls append to that same list.
	 */
	private ArrayList<Trace> traces;

	public Stats() {
		traces = new ArrayList<Trace>();
	}

	public void addTrace(Trace t) {
		traces.add(t);
	}

	/**
	 * Writes child elements in a fixed order, turning each count into decimal text (a count of 3
	 * becomes "3"). An IllegalArgumentException, IllegalStateException or IOException stops output
	 * at that point and is dropped, so any tags already written stay as they are and the method
	 * returns normally.
	 */
	public void serializer(XmlSerializer serializer, boolean addInfos) {
		try {

			serializer.startTag(null, "STATS");

			serializer.startTag(null, "NBSCAN");
			serializer.text("" + nbscan);
			serializer.endTag(null, "NBSCAN");

			serializer.startTag(null, "NBSCANSG");
			serializer.text("" + nbscansg);
			serializer.endTag(null, "NBSCANSG");

			serializer.startTag(null, "NBACTIV");
			serializer.text("" + nbactiv);
			serializer.endTag(null, "NBACTIV");

			serializer.startTag(null, "NBPLUGIN");
			serializer.text("" + nbplugin);
			serializer.endTag(null, "NBPLUGIN");

			// Long form only: these fields go between NBPLUGIN and TRACES, so in the short form
			// the counters are followed directly by TRACES.
			if (addInfos) {
				serializer.startTag(null, "VER");
				serializer.text(Var.VERSION);
				serializer.endTag(null, "VER");

				serializer.startTag(null, "IMEI");
				// String concatenation turns an unset imei into the text "null" rather than an
				// empty element.
				serializer.text("" + imei);
				serializer.endTag(null, "IMEI");

				serializer.startTag(null, "NBCPDATAS");
				serializer.text("" + nbcpdatas);
				serializer.endTag(null, "NBCPDATAS");

				serializer.startTag(null, "NBPARAMS");
				serializer.text("" + nbparams);
				serializer.endTag(null, "NBPARAMS");

				serializer.startTag(null, "MODEL");
				serializer.text(getModel());
				serializer.endTag(null, "MODEL");

				serializer.startTag(null, "OS");
				serializer.text(getOs());
				serializer.endTag(null, "OS");

				serializer.startTag(null, "LANG");
				serializer.text(getLang());
				serializer.endTag(null, "LANG");

				serializer.startTag(null, "COUNTRY");
				serializer.text(getCountry());
				serializer.endTag(null, "COUNTRY");
			}

			serializer.startTag(null, "TRACES");
			// Each Trace writes its own TRACE element; an empty list still yields an empty TRACES
			// element.
			for (Iterator<Trace> iter = traces.iterator(); iter.hasNext();) {
				Trace t = iter.next();
				t.serializer(serializer);
			}
			serializer.endTag(null, "TRACES");

			serializer.endTag(null, "STATS");
		} catch (IllegalArgumentException e) {
		} catch (IllegalStateException e) {
		} catch (IOException e) {
		}
	}

	public int getNbscan() {
		return nbscan;
	}

	public void setNbscan(int nbscan) {
		this.nbscan = nbscan;
	}

	public int getNbscansg() {
		return nbscansg;
	}

	public void setNbscansg(int nbscansg) {
		this.nbscansg = nbscansg;
	}

	public int getNbactiv() {
		return nbactiv;
	}

	public void setNbactiv(int nbactiv) {
		this.nbactiv = nbactiv;
	}

	public int getNbplugin() {
		return nbplugin;
	}

	public void setNbplugin(int nbplugin) {
		this.nbplugin = nbplugin;
	}

	/**
	 * Returns the live list, so any changes the caller makes show up in the next serialization.
	 */
	public ArrayList<Trace> getTraces() {
		return traces;
	}

	public void setTraces(ArrayList<Trace> traces) {
		this.traces = traces;
	}

	public int getNbcpdatas() {
		return nbcpdatas;
	}

	public void setNbcpdatas(int nbcpdatas) {
		this.nbcpdatas = nbcpdatas;
	}

	public int getNbparams() {
		return nbparams;
	}

	public void setNbparams(int nbparams) {
		this.nbparams = nbparams;
	}

	public String getImei() {
		return imei;
	}

	public void setImei(String imei) {
		this.imei = imei;
	}

	public String getModel() {
		return model;
	}

	public void setModel(String model) {
		this.model = model;
	}

	public String getOs() {
		return os;
	}

	public void setOs(String os) {
		this.os = os;
	}

	public String getLang() {
		return lang;
	}

	public void setLang(String lang) {
		this.lang = lang;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}
}
