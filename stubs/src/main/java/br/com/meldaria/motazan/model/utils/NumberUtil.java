package br.com.meldaria.motazan.model.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;

/** Stand-in for the host: division and rounding of amounts. */
public class NumberUtil {

	/** Zero when the divisor is zero. */
	public static BigDecimal divide(BigDecimal dividendo, BigDecimal divisor) {
		if (divisor == null || divisor.signum() == 0) {
			return BigDecimal.ZERO;
		}
		return dividendo.divide(divisor, 10, RoundingMode.HALF_UP);
	}

	/** Two decimal places. */
	public static BigDecimal round(BigDecimal valor) {
		return valor.setScale(2, RoundingMode.HALF_UP);
	}
}
