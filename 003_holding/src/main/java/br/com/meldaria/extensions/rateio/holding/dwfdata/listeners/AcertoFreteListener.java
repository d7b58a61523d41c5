/*
 * Validates each acerto that has just been inserted with TIPACERTO "P": it loads the acerto
 * through AcertoBaixaInfo by its NUACERTO and calls validar. Acertos of any other type pass
 * untouched.
 */
package br.com.meldaria.extensions.rateio.holding.dwfdata.listeners;

import br.com.meldaria.extensions.rateio.holding.helper.AcertoBaixaInfo;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;

public class AcertoFreteListener extends PersistenceEventAdapter {

    private static final long serialVersionUID = 1L;

    @Override
    public void afterInsert(PersistenceEvent event)  throws Exception {
        DynamicVO acertoVO = (DynamicVO) event.getVo();

        if ("P".equals(acertoVO.getProperty("TIPACERTO"))) {
            // Any exception from load or validar propagates out of afterInsert to whoever
            // performed the insert.
            AcertoBaixaInfo acertoInfo = AcertoBaixaInfo.load(acertoVO.asBigDecimal("NUACERTO"));
            acertoInfo.validar();
        }
    }
}
