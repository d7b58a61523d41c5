package br.com.meldaria.modelcore.dynaform;

import br.com.meldaria.modelcore.util.DynaformToolBarManager;

import java.util.Collection;

/** Stand-in for the host: a screen helper; by default it changes nothing on the screen. */
public class DynaformHelperAdapter {

	public void setMainEntityName(String mainEntityName) {
	}

	public DynaformToolBarManager getToolBarManager() throws Exception {
		return null;
	}

	public Collection<String> getInvisibleOneToManyRelations() throws Exception {
		return null;
	}
}
