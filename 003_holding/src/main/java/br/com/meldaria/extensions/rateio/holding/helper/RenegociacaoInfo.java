/*
 * Loads one renegotiation's old titles (RECDESP 0) and new titles (ABS(RECDESP) 1), matched by
 * absolute NURENEG, and checks whether the renegotiation may go on. Create it with load, or fill
 * it through the setters, before calling validar, because validar reads nuReneg and
 * titulosAntigos. validar throws an MGEModelException at the first blocking condition it finds and
 * returns normally when there is none.
 */
package br.com.meldaria.extensions.rateio.holding.helper;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.motazan.model.dao.EntityFacadeW;
import br.com.meldaria.motazan.model.dao.WrapperVO;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class RenegociacaoInfo {
    private BigDecimal nuReneg;
    private Collection<WrapperVO> titulosAntigos;
    private Collection<WrapperVO> titulosNovos;

    public static RenegociacaoInfo load(BigDecimal nuReneg) throws Exception {
        EntityFacadeW dwf = EntityFacadeW.newDWF();
        // ABS on both sides matches the renegotiation number whether it is stored or passed as
        // positive or negative.
        Collection<WrapperVO> titulosAntigos = dwf.findByFinder("Financeiro", "RECDESP = 0 AND ABS(NURENEG)=ABS(?)", nuReneg);
        Collection<WrapperVO> titulosNovos   = dwf.findByFinder("Financeiro", "ABS(RECDESP) = 1 AND ABS(NURENEG)=ABS(?)", nuReneg);

        RenegociacaoInfo renegInfo = new RenegociacaoInfo();

        renegInfo.setNuReneg(nuReneg);
        renegInfo.setTitulosAntigos(titulosAntigos);
        renegInfo.setTitulosNovos(titulosNovos);

        return renegInfo;
    }

    /**
     * Gera uma exceção se a renegociação tiver pendências de processamento de repasse.
     */
    public void validar() throws Exception {
        // Same checks as the one-argument form, with no extra origin renegotiation.
        validar(null);
    }

    /**
     * Checks run in this order. First, any origin renegotiation still unprocessed in
     * TchFilaRenegociar. Second, any old title queued in TchFilaBaixar. Third, old titles that
     * point to more than one note. Last, a single note still pending in TchGerarRepasse.
     */
    public void validar(BigDecimal nuRenegOld) throws Exception {
        EntityFacadeW dwf = EntityFacadeW.newDWF();

        // The set removes duplicate origins and holds absolute values. That matches the finder
        // below, which compares ABS(NURENEG) with the parameter as given.
        Set<BigDecimal> nuRenegOrigSet = new HashSet<>();
        Collection<WrapperVO> renegColl = dwf.findByFinder("Renegociacao", "ABS(NURENEG)=ABS(?) AND NURENEGORIG != 0", nuReneg);

        for (WrapperVO renegVO : renegColl) {
            nuRenegOrigSet.add(renegVO.asBigDecimal("NURENEGORIG").abs());
        }

        // nuRenegOld is checked as one more origin, alongside those recorded in Renegociacao.
        if (nuRenegOld != null) {
            nuRenegOrigSet.add(nuRenegOld.abs());
        }

        for (BigDecimal nuRenegOrig : nuRenegOrigSet) {
            if (dwf.findByFinder("TchFilaRenegociar", "ABS(NURENEG)=? AND DHPROCESSADO IS NULL", nuRenegOrig).size() > 0) {
                String msg = "Não é permitido renegociar, com renegociação origem %s, pendente de processamento de repasse.";
                msg = String.format(msg, nuRenegOrig);
                throw new MGEModelException(msg);
            }
        }

        Set<BigDecimal> nuNotaOrigSet = new HashSet<>();

        for (WrapperVO tituloVO : titulosAntigos) {
            if (dwf.findByFinder("TchFilaBaixar", "NUFINORIG=?", tituloVO.get("NUFIN")).size() > 0) {
                String msg = "Não é permitido que título origem %s da renegociação %s, esteja na fila de processamento de baixa parcial.";
                msg = String.format(msg, tituloVO.get("NUFIN"), nuReneg);
                throw new MGEModelException(msg);
            }

            // Both NUNOTA and TCHNUNOTA count, and 0 means no note. If one title has NUNOTA 10 and
            // another has TCHNUNOTA 12, the set holds two notes and the check below throws.
            if (tituloVO.asInt("NUNOTA") != 0) {
                nuNotaOrigSet.add(tituloVO.asBigDecimal("NUNOTA"));
            }

            if (tituloVO.asInt("TCHNUNOTA") != 0) {
                nuNotaOrigSet.add(tituloVO.asBigDecimal("TCHNUNOTA"));
            }
        }

        // An empty set passes, so titles with no note skip the TchGerarRepasse check.
        if (nuNotaOrigSet.size() > 1) {
            throw new MGEModelException("Não é permitido renegociar, títulos origem de repasse de diferentes notas, em uma única renegociação.");
        } else if (nuNotaOrigSet.size() == 1) {
            BigDecimal nuNotaOrig = nuNotaOrigSet.iterator().next();

            if (dwf.findByFinder("TchGerarRepasse", "NUNOTA=? AND DHPROCESS IS NULL", nuNotaOrig).size() > 0) {
                String msg = "Não é permitido renegociar títulos da nota %s. Ela está pendente de geração de repasse.";
                msg = String.format(msg, nuNotaOrig);
                throw new MGEModelException(msg);
            }
        }
    }

    public BigDecimal getNuReneg() {
        return nuReneg;
    }

    public void setNuReneg(BigDecimal nuReneg) {
        this.nuReneg = nuReneg;
    }

    public Collection<WrapperVO> getTitulosAntigos() {
        return titulosAntigos;
    }

    public void setTitulosAntigos(Collection<WrapperVO> titulosAntigos) {
        this.titulosAntigos = titulosAntigos;
    }

    public Collection<WrapperVO> getTitulosNovos() {
        return titulosNovos;
    }

    public void setTitulosNovos(Collection<WrapperVO> titulosNovos) {
        this.titulosNovos = titulosNovos;
    }

}
