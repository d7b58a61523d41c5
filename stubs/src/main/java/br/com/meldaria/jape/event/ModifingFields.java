package br.com.meldaria.jape.event;

import java.util.Map;

/** Stand-in for the host: the fields an update changes, each with its old and new value. */
public class ModifingFields {

	private final Map<String, Object[]> campos;
	private boolean reavaliate;

	public ModifingFields(Map<String, Object[]> campos) {
		this.campos = campos;
	}

	public Map<String, Object[]> getCampos() {
		return campos;
	}

	public boolean isModifing(String campo) {
		return campos.containsKey(campo);
	}

	public boolean isModifingAny(String listaCampos) {
		for (String campo : listaCampos.split(",")) {
			if (isModifing(campo.trim())) {
				return true;
			}
		}
		return false;
	}

	public Object getOldValue(String campo) {
		return isModifing(campo) ? campos.get(campo)[0] : null;
	}

	public Object getNewValue(String campo) {
		return isModifing(campo) ? campos.get(campo)[1] : null;
	}

	/** Takes in, before the update is written, the fields that beforeUpdate set. */
	public void setReavaliate(boolean reavaliate) {
		this.reavaliate = reavaliate;
	}

	public boolean isReavaliate() {
		return reavaliate;
	}
}
