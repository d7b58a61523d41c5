package br.com.meldaria.jape.vo;

/** Stand-in for the host: the value object of an entity. */
public interface EntityVO {
}
