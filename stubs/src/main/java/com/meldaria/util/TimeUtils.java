package com.meldaria.util;

import java.sql.Timestamp;
import java.time.LocalDate;

/** Stand-in for the host: date helpers. */
public class TimeUtils {

	public static Timestamp getNow() {
		return new Timestamp(System.currentTimeMillis());
	}

	/** The same day at midnight. */
	public static Timestamp clearTime(Timestamp data) {
		LocalDate dia = data.toLocalDateTime().toLocalDate();
		return Timestamp.valueOf(dia.atStartOfDay());
	}
}
