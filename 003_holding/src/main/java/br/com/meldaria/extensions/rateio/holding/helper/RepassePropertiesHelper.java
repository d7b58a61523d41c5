/*
 * Turns four session flags on for repasse processing and later puts back their earlier values.
 * putPropertiesRepasse saves the current values, with false as the default, and then sets each
 * flag to true. rollbackPropertiesRepasse writes the saved values back, and does nothing if
 * putPropertiesRepasse never ran, so callers can call it from a finally block. Three flags live in
 * JapeSession and one in JapeSessionContext, and each is saved and restored through the same store
 * it came from.
 */
package br.com.meldaria.extensions.rateio.holding.helper;

import br.com.meldaria.extensions.rateio.holding.dwfdata.listeners.CabecalhoNotaListener;
import br.com.meldaria.extensions.rateio.holding.dwfdata.listeners.FinanceiroListener;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.JapeSessionContext;

import java.util.HashMap;
import java.util.Map;

public class RepassePropertiesHelper {
    private Map<String, Object> propertiesRepasse;

    public void putPropertiesRepasse() throws Exception {
        // A new map on every call. Calling this twice without a rollback in between saves the
        // already-true values, and the originals are lost.
        propertiesRepasse = new HashMap<>();

        // Guarda os valores atuais, para restaurá-los em rollbackPropertiesRepasse
        propertiesRepasse.put(CabecalhoNotaListener.PROCESSO_REPASSE_POR_NOTA, JapeSession.getProperty(CabecalhoNotaListener.PROCESSO_REPASSE_POR_NOTA, false));
        propertiesRepasse.put(FinanceiroListener.PROCESSO_REPASSE_POR_NOTA, JapeSession.getProperty(FinanceiroListener.PROCESSO_REPASSE_POR_NOTA, false));
        propertiesRepasse.put("br.com.meldaria.mgefin.model.services.recalculo.juros.multa", JapeSession.getProperty("br.com.meldaria.mgefin.model.services.recalculo.juros.multa", false));
        propertiesRepasse.put("br.com.meldaria.com.CentralCompraVenda", JapeSessionContext.getProperty("br.com.meldaria.com.CentralCompraVenda", false));

        JapeSession.putProperty(CabecalhoNotaListener.PROCESSO_REPASSE_POR_NOTA, true);
        JapeSession.putProperty(FinanceiroListener.PROCESSO_REPASSE_POR_NOTA, true);

        JapeSession.putProperty("br.com.meldaria.mgefin.model.services.recalculo.juros.multa", true);

        JapeSessionContext.putProperty("br.com.meldaria.com.CentralCompraVenda", true);
    }

    public void rollbackPropertiesRepasse() throws Exception {
        // Null when putPropertiesRepasse was never called, so no flag is touched.
        if (propertiesRepasse != null) {
            JapeSession.putProperty(CabecalhoNotaListener.PROCESSO_REPASSE_POR_NOTA, propertiesRepasse.get(CabecalhoNotaListener.PROCESSO_REPASSE_POR_NOTA));
            JapeSession.putProperty(FinanceiroListener.PROCESSO_REPASSE_POR_NOTA, propertiesRepasse.get(FinanceiroListener.PROCESSO_REPASSE_POR_NOTA));
            JapeSession.putProperty("br.com.meldaria.mgefin.model.services.recalculo.juros.multa", propertiesRepasse.get("br.com.meldaria.mgefin.model.services.recalculo.juros.multa"));
            JapeSessionContext.putProperty("br.com.meldaria.com.CentralCompraVenda", propertiesRepasse.get("br.com.meldaria.com.CentralCompraVenda"));
        }
    }

}
