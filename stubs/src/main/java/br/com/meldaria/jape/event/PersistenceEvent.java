package br.com.meldaria.jape.event;

/** Stand-in for the host: what a listener is told of an insert, update or delete. */
public class PersistenceEvent {

	private final Object vo;
	private final ModifingFields modifingFields;

	public PersistenceEvent(Object vo, ModifingFields modifingFields) {
		this.vo = vo;
		this.modifingFields = modifingFields;
	}

	public Object getVo() {
		return vo;
	}

	public ModifingFields getModifingFields() {
		return modifingFields;
	}
}
