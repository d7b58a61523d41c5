/*
 * Holds the Financeiro titles of one acerto, split by whether DHBAIXA is set, and checks them
 * before a baixa. getNuAcerto finds a title's acerto, and load reads every title tied to it
 * through TGFFRE with TIPACERTO 'P'. validar then throws MGEModelException in three cases: a
 * second title of the acerto is queued in TchFilaBaixar, a related renegotiation is unprocessed in
 * TchFilaRenegociar, or the titles point to more than one note or to a note pending in
 * TchGerarRepasse.
 */
package br.com.meldaria.extensions.rateio.holding.helper;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.motazan.model.dao.EntityFacadeW;
import br.com.meldaria.motazan.model.dao.Query;
import br.com.meldaria.motazan.model.dao.WrapperVO;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class AcertoBaixaInfo
{		
	private BigDecimal nuAcerto;
	private Collection<WrapperVO> titulosColl;
	private Collection<WrapperVO> titulosBaixadosColl;
	private Collection<WrapperVO> titulosPendentesColl;
	
	/**
	 * Returns the NUACERTO of the title's TGFFRE row with TIPACERTO 'P', which is the same link
	 * that load follows.
	 */
	public static BigDecimal getNuAcerto(BigDecimal nuFin) throws Exception
	{
		return Query.findBigDecimal("SELECT NUACERTO FROM TGFFRE WHERE NUFIN = ? AND TIPACERTO = 'P'", nuFin);
    }
	
	public static AcertoBaixaInfo load(BigDecimal nuAcerto) throws Exception
	{
		EntityFacadeW dwf = EntityFacadeW.newDWF();
		
		// titulosColl keeps every matching title, and the two lists below partition it, so each
		// title lands in exactly one of them.
		Collection<WrapperVO> titulosColl = dwf.findByFinder("Financeiro", "EXISTS (SELECT 1 FROM TGFFRE WHERE NUACERTO = ? AND NUFIN = this.NUFIN AND TIPACERTO = 'P')", nuAcerto);
		Collection<WrapperVO> titulosBaixadosColl = new ArrayList<WrapperVO>();
		Collection<WrapperVO> titulosPendentesColl = new ArrayList<WrapperVO>();
		
		for (WrapperVO tituloVO : titulosColl)
		{
			if (tituloVO.get("DHBAIXA") != null)
			{
				titulosBaixadosColl.add(tituloVO);
			}
			else
			{
				titulosPendentesColl.add(tituloVO);
			}
		}
		
		AcertoBaixaInfo acertoInfo = new AcertoBaixaInfo();
		
		acertoInfo.setNuAcerto(nuAcerto);
		acertoInfo.setTitulosColl(titulosColl);
		acertoInfo.setTitulosBaixadosColl(titulosBaixadosColl);
		acertoInfo.setTitulosPendentesColl(titulosPendentesColl);
		
		return acertoInfo;
	}
	
	public void validar() throws Exception
	{
		validar(null);
	}	
	
	/**
	 * Requires titulosColl, set by load or setTitulosColl. When nuRenegOld is given, it is checked
	 * along with the titles' own NURENEG values; validar() passes null.
	 */
	public void validar(BigDecimal nuRenegOld) throws Exception
	{
		EntityFacadeW dwf = EntityFacadeW.newDWF();
		
		Collection<WrapperVO> titulosJobBaixaColl = new ArrayList<WrapperVO>();
		
		for (WrapperVO tituloVO : titulosColl)
		{
			if (dwf.findByFinder("TchFilaBaixar", "NUFINORIG=?", tituloVO.get("NUFIN")).size() > 0)
			{
				titulosJobBaixaColl.add(tituloVO);
				
				// One queued title is allowed. The check throws as soon as a second one is found:
				// if titles 10 and 11 are both in TchFilaBaixar, it fails at 11.
				if (titulosJobBaixaColl.size() > 1)
				{
					String msg = "Não é permitido mais de 1 título do acerto %s, na fila de processamento de baixa parcial.";
					msg = String.format(msg, nuAcerto);
					
					throw new MGEModelException(msg);
				}
			}
		}
		
		Set<BigDecimal> nuRenegSet = new HashSet<BigDecimal>();
		
		for (WrapperVO tituloVO : titulosColl)
		{
			if (tituloVO.asInt("NURENEG") != 0)
			{
				// The sign is dropped, so NURENEG -7 and 7 count as one entry, matching the ABS
				// comparisons in the finders below.
				nuRenegSet.add(tituloVO.asBigDecimal("NURENEG").abs());
			}
		}
		
		if (nuRenegOld != null)
		{
			nuRenegSet.add(nuRenegOld.abs());
		}
		
		// Iterates over a copy because the loop adds to nuRenegSet. The origins of the added
		// numbers are not looked up, so only one level of NURENEGORIG is followed.
		for (BigDecimal nuReneg : new HashSet<BigDecimal>(nuRenegSet))
		{
			Collection<WrapperVO> renegColl = dwf.findByFinder("Renegociacao", "ABS(NURENEG)=? AND NURENEGORIG != 0", nuReneg);
			
			for (WrapperVO renegVO : renegColl)
			{
				nuRenegSet.add(renegVO.asBigDecimal("NURENEGORIG").abs());
			}
		}
		
		for (BigDecimal nuReneg : nuRenegSet)
		{
			// Any number in the set with an unprocessed TchFilaRenegociar row blocks the whole
			// acerto.
			if (dwf.findByFinder("TchFilaRenegociar", "ABS(NURENEG)=? AND DHPROCESSADO IS NULL", nuReneg).size() > 0)
			{
				String msg = "Um ou mais títulos do acerto %s, faz parte de uma renegociação %s, que está pendente de processamento de repasse.";
				msg = String.format(msg, nuAcerto, nuReneg);
				
				throw new MGEModelException(msg);
			}
		}
		
		Set<BigDecimal> nuNotaOrigSet = new HashSet<BigDecimal>();
		
		for (WrapperVO tituloVO : titulosColl)
		{
			// Both NUNOTA and TCHNUNOTA count as a linked note. The set merges equal values, so a
			// title with both set to the same note counts once.
			if (tituloVO.asInt("NUNOTA") != 0)
			{
				nuNotaOrigSet.add(tituloVO.asBigDecimal("NUNOTA"));
			}
			
			if (tituloVO.asInt("TCHNUNOTA") != 0)
			{
				nuNotaOrigSet.add(tituloVO.asBigDecimal("TCHNUNOTA"));
			}
		}
		
		if (nuNotaOrigSet.size() > 1)
		{
			throw new MGEModelException("Não é permitido que os títulos deste acerto estejam vinculados a mais uma nota.");
		}

		// An empty set passes. A single note passes only if it has no TchGerarRepasse row with
		// DHPROCESS still null.
		if (nuNotaOrigSet.size() == 1)
		{
			BigDecimal nuNotaOrig = nuNotaOrigSet.iterator().next();
			
			if (dwf.findByFinder("TchGerarRepasse", "NUNOTA=? AND DHPROCESS IS NULL", nuNotaOrig).size() > 0)
			{
				String msg = "Não é permitido baixar títulos da nota %s. Ela está pendente de geração de repasse.";
				msg = String.format(msg, nuNotaOrig);
				
				throw new MGEModelException(msg);
			}
		}
	}

	public BigDecimal getNuAcerto()
	{
		return nuAcerto;
	}

	public void setNuAcerto(BigDecimal nuAcerto)
	{
		this.nuAcerto = nuAcerto;
	}

	public Collection<WrapperVO> getTitulosColl()
	{
		return titulosColl;
	}

	public void setTitulosColl(Collection<WrapperVO> titulosColl)
	{
		this.titulosColl = titulosColl;
	}

	public Collection<WrapperVO> getTitulosBaixadosColl()
	{
		return titulosBaixadosColl;
	}
	public void setTitulosBaixadosColl(Collection<WrapperVO> titulosBaixadosColl)
	{
		this.titulosBaixadosColl = titulosBaixadosColl;
	}
	
	public Collection<WrapperVO> getTitulosPendentesColl()
	{
		return titulosPendentesColl;
	}
	
	public void setTitulosPendentesColl(Collection<WrapperVO> titulosPendentesColl)
	{
		this.titulosPendentesColl = titulosPendentesColl;
	}
}
