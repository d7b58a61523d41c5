package com.meldaria.util;

import java.math.BigDecimal;

/** Stand-in for the host: BigDecimal constants. */
public class BigDecimalUtil {

	public static final BigDecimal ZERO_VALUE = BigDecimal.ZERO;
}
