/*
 * Blank content throws; other non-numeric text throws NumberFormatException.
 */
package com.meldaria.util;

import java.math.BigDecimal;

import org.jdom.Element;

/** Stand-in for the host: reading required parts of an XML body. */
public class XMLUtils {

	public static Element getRequiredChild(Element pai, String nome) throws Exception {
		Element filho = pai.getChild(nome);
		if (filho == null) {
			throw new Exception(String.format("Elemento obrigatório %s não encontrado em %s.", nome, pai.getName()));
		}
		return filho;
	}

	public static BigDecimal getRequiredContentAsBigDecimal(Element elemento) throws Exception {
		String texto = elemento.getTextTrim();
		if (texto.isEmpty()) {
			throw new Exception(String.format("Elemento obrigatório %s sem conteúdo.", elemento.getName()));
		}
		return new BigDecimal(texto);
	}
}
