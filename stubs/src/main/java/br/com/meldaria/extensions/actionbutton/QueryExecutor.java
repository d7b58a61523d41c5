package br.com.meldaria.extensions.actionbutton;

/** Stand-in for the host: a query runner the host hands in; the parts only name the type. */
public interface QueryExecutor {
}
