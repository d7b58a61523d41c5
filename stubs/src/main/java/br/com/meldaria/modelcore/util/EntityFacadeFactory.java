package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.EntityFacade;

/** Stand-in for the host: hands out the data layer. */
public class EntityFacadeFactory {

	private static final EntityFacade dwf = new EntityFacade();

	public static EntityFacade getDWFFacade() {
		return dwf;
	}
}
