package br.com.meldaria.jape.event;

import java.io.Serializable;

/** Stand-in for the host: a listener of an entity; a method that throws refuses the change. */
public class PersistenceEventAdapter implements Serializable {

	public void beforeInsert(PersistenceEvent event) throws Exception {
	}

	public void afterInsert(PersistenceEvent event) throws Exception {
	}

	public void beforeUpdate(PersistenceEvent event) throws Exception {
	}

	public void afterUpdate(PersistenceEvent event) throws Exception {
	}

	public void beforeDelete(PersistenceEvent event) throws Exception {
	}

	public void afterDelete(PersistenceEvent event) throws Exception {
	}
}
