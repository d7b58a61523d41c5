package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.vo.DynamicVO;

/** Stand-in for the host: facts of a nota read from its own columns. */
public class ComercialUtils {

	/** It has an NF-e key. */
	public static boolean ehNFE(DynamicVO notaVO) {
		return notaVO.getProperty("CHAVENFE") != null;
	}

	/** It has an NFS-e number. */
	public static boolean ehNFSE(DynamicVO notaVO) {
		return notaVO.getProperty("NUMNFSE") != null;
	}

	/** A confirmed nota may only be cancelled, not deleted. */
	public static boolean permiteExclusao(DynamicVO notaVO) {
		return !"L".equals(notaVO.getProperty("STATUSNOTA"));
	}
}
