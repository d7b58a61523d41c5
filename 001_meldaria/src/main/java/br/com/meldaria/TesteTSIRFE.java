/*
 * Action-button routine that lists the database-load fields of the Relatorio entity as numbered
 * lines in the action's return message.
 */
package br.com.meldaria;

import br.com.meldaria.extensions.actionbutton.AcaoRotinaJava;
import br.com.meldaria.extensions.actionbutton.ContextoAcao;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityPropertyDescriptor;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.util.Collection;

public class TesteTSIRFE implements AcaoRotinaJava {

	@Override
	public void doAction(ContextoAcao contexto) throws Exception {
		EntityDAO dao = EntityFacadeFactory.getDWFFacade().getDAOInstance("Relatorio");
		Collection<EntityPropertyDescriptor> campos = dao.getFieldDescriptorsForDatabaseLoad();
		StringBuffer buf = new StringBuffer();
		int i = 0;
		for (EntityPropertyDescriptor epd : campos) {
			// The newline goes only before entries after the first, so two fields give "0 - A\n1 -
			// B" with no leading or trailing break; i++ yields the old value before incrementing.
			buf.append(i == 0 ? "" : "\n").append(i++ + " - " + epd.getField().getName());
		}
		contexto.setMensagemRetorno(buf.toString());
	}
}
