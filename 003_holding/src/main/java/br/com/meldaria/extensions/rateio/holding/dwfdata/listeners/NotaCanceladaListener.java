/*
 * Listener whose only override, beforeInsert, has an empty body, so every insert of the entity it
 * watches passes unchanged.
 */
package br.com.meldaria.extensions.rateio.holding.dwfdata.listeners;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;

public class NotaCanceladaListener extends PersistenceEventAdapter {

    private static final long serialVersionUID = 1L;

    @Override
    public void beforeInsert(PersistenceEvent event) throws Exception {
    }


}
