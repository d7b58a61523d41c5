/*
 * Hides the ItemCriterioRateioHolding one-to-many relation, returning a new list that holds only
 * that name on every call.
 */
package br.com.meldaria.extensions.rateio.holding.dynaform;

import br.com.meldaria.modelcore.dynaform.DynaformHelperAdapter;

import java.util.ArrayList;
import java.util.Collection;

public class CriterioRateioHoldingDynaformHelper extends DynaformHelperAdapter {

    @Override
    public Collection<String> getInvisibleOneToManyRelations() throws Exception {

        Collection<String> ligacoesInvisiveis = new ArrayList<String>();
        ligacoesInvisiveis.add("ItemCriterioRateioHolding");
        return ligacoesInvisiveis;
    }
}
