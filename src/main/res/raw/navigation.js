/* Script de page du navigateur. NavigationActivity le place devant ses appels javascript:
   shotnget_getFormToFill(), shotnget_setdata(b64) et shotnget_getVersion().
   Texte ASCII, sans signe pour-cent ; chaque instruction finit par un point-virgule et les
   commentaires sont fermes : le script reste valable mis sur une seule ligne. */

var shotnget_version = "1.0";

/* SEC et OPT de chaque type de parametre, comme dans les modeles de fiches */
var shotnget_types = {
	IDUID: ["C", "UW"], IDMAIL: ["C", "NUW"], PWD: ["M", "UW"],
	CCOWNER: ["C", "UW"], CCNUMBER: ["C", "MUW"], CCEXPIRY: ["C", "MUW"], CCCVV: ["M", "UW"]
};

function shotnget_getVersion() {
	alert("navigation.js " + shotnget_version);
}

/* Type de carte bancaire d'un champ, d'apres autocomplete, name et id ; null sinon */
function shotnget_ccType(field) {
	var s = ((field.getAttribute("autocomplete") || "") + " " + field.name + " " + field.id).toLowerCase();
	if (/cc-number|card.?num|cardno|ccnum|numcarte|num.?cb/.test(s)) { return "CCNUMBER"; }
	if (/cc-exp|expir|exp.?(date|month|year|mm|yy)|validit/.test(s)) { return "CCEXPIRY"; }
	if (/cc-csc|cvv|cvc|cvn|crypto/.test(s)) { return "CCCVV"; }
	if (/cc-name|holder|owner|titulaire/.test(s)) { return "CCOWNER"; }
	return null;
}

/* Formulaire de la page : {type: type de fiche, fields: {type de parametre: champ}}, ou null.
   L'identifiant est le dernier champ texte ou e-mail avant le premier mot de passe. */
function shotnget_findForm() {
	var all = document.querySelectorAll("input, select");
	var cc = {}, wa = {}, login = null, i, field, type, cctype;
	for (i = 0; i < all.length; i++) {
		field = all[i];
		type = (field.type || "text").toLowerCase();
		if (type == "hidden") { continue; }
		cctype = shotnget_ccType(field);
		if (cctype != null) {
			if (!cc[cctype]) { cc[cctype] = field; }
		} else if (type == "password") {
			if (!wa.PWD) {
				if (login != null) {
					wa[login.type == "email" || /mail/i.test(login.name + login.id) ? "IDMAIL" : "IDUID"] = login;
				}
				wa.PWD = field;
			}
		} else if (type == "text" || type == "email") {
			login = field;
		}
	}
	if (cc.CCNUMBER) { return {type: "CREDITCARD", fields: cc}; }
	if (wa.PWD) { return {type: "WEBACCOUNT", fields: wa}; }
	return null;
}

function shotnget_escape(s) {
	return s.replace(/&/g, "&amp;").replace(/</g, "&lt;").replace(/>/g, "&gt;");
}

/* Envoie a l'application une fiche CPDATA des champs trouves (leurs types et valeurs),
   en Base64 de l'UTF-8 ; file= reste vide quand la page n'a pas de formulaire. */
function shotnget_getFormToFill() {
	var form = shotnget_findForm(), file = "", type, xml;
	if (form != null) {
		xml = "<CPDATA TYPE=\"" + form.type + "\"><PARAMS>";
		for (type in form.fields) {
			xml += "<PARAM NAME=\"" + type + "\" TYPE=\"" + type + "\" SEC=\"" + shotnget_types[type][0]
				+ "\" OPT=\"" + shotnget_types[type][1] + "\">" + shotnget_escape(form.fields[type].value) + "</PARAM>";
		}
		xml += "</PARAMS></CPDATA>";
		file = btoa(unescape(encodeURIComponent(xml)));
	}
	window.location = "shotnget://localhost/?file=" + file;
}

/* Remplit les champs trouves avec les parametres de meme type de la fiche (XML en Base64 de l'UTF-8) */
function shotnget_setdata(b64) {
	var form = shotnget_findForm(), values = {}, params, i, type, value;
	if (form == null) { return; }
	params = new DOMParser().parseFromString(decodeURIComponent(escape(atob(b64))), "text/xml").getElementsByTagName("PARAM");
	for (i = params.length - 1; i >= 0; i--) {
		values[params[i].getAttribute("TYPE").toUpperCase()] = params[i].textContent;
	}
	for (type in form.fields) {
		value = values[type];
		if (value == null && (type == "IDUID" || type == "IDMAIL")) { value = values.IDUID || values.IDMAIL; }
		if (value != null) { form.fields[type].value = value; }
	}
}
