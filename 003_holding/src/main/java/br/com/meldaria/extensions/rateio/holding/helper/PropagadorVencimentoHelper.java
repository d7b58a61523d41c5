/*
 * Moves the due dates of the open repasse titles under one parent financial title to a fixed slot
 * after the parent's due date, then on to the next business day for each partner's city. Holiday
 * data must be loaded with inicializarFeriados before calcularVencimentoRepasses runs and freed
 * with releaseResources afterwards. One GregorianCalendar is shared by every call and every title,
 * and it is reset before each use.
 */
package br.com.meldaria.extensions.rateio.holding.helper;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.FeriadoUtil;
import br.com.meldaria.motazan.model.dao.EntityFacadeW;
import br.com.meldaria.motazan.model.dao.WrapperVO;

import com.meldaria.util.TimeUtils;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;

public class PropagadorVencimentoHelper {
    private EntityFacadeW dwf;
    private GregorianCalendar cal;

    public PropagadorVencimentoHelper() {
        this.dwf = EntityFacadeW.newDWF();
        this.cal = new GregorianCalendar();
    }

    public void inicializarFeriados() throws Exception {
        // Releases holiday data first, so a second call reloads it instead of adding to it.
        FeriadoUtil.releaseResources();
        FeriadoUtil.inicializaFeriados();
    }

    public void releaseResources() throws Exception {
        FeriadoUtil.releaseResources();
    }

    public void calcularVencimentoRepasses(DynamicVO finOrigVO) throws Exception {
        RepassePropertiesHelper properties = new RepassePropertiesHelper();

        try {
            properties.putPropertiesRepasse();

            Timestamp dtVencOrig = TimeUtils.clearTime(finOrigVO.asTimestamp("DTVENC"));

            cal.setTimeInMillis(dtVencOrig.getTime());

            int dayOfMonth = cal.get(Calendar.DAY_OF_MONTH);

            // Days 1–10 go to day 11, days 11–20 to day 21, and days 21–31 to day 1 of the next
            // month. For example, 15 March becomes 21 March, and 25 December becomes 1 January,
            // because Calendar.add rolls the year over.
            if (dayOfMonth <= 10) {
                cal.set(Calendar.DAY_OF_MONTH, 11);
            } else if (dayOfMonth <= 20) {
                cal.set(Calendar.DAY_OF_MONTH, 21);
            } else if (dayOfMonth <= 31) {
                cal.set(Calendar.DAY_OF_MONTH, 1);
                cal.add(Calendar.MONTH, 1);
            }

            Timestamp dtVenc = new Timestamp(cal.getTimeInMillis());

            Collection<WrapperVO> finRepColl = dwf.findByFinder("Financeiro", "TCHNUFINPAIREP=? AND DHBAIXA IS NULL", finOrigVO.getProperty("NUFIN"));

            for (WrapperVO finRepVO : finRepColl) {
                // getProximoDiaUtil moves cal in place, so cal is reset here. Each title then
                // starts from the same slot and not from the previous title's adjusted date.
                cal.setTimeInMillis(dtVenc.getTime());
                FeriadoUtil.getProximoDiaUtil(cal, finRepVO.asDymamicVO("Parceiro").asBigDecimal("CODCID"));
                finRepVO.set("DTVENC", new Timestamp(cal.getTimeInMillis()));
                finRepVO.set("DTVENCINIC", finRepVO.get("DTVENC"));
                finRepVO.persist();
            }
        } finally {
            // Restores the session flags even if the query or a persist throws.
            properties.rollbackPropertiesRepasse();
        }
    }

}
