package br.com.meldaria.modelcore.util;

/** Stand-in for the host: a screen's toolbar; the parts only name the type. */
public class DynaformToolBarManager {
}
