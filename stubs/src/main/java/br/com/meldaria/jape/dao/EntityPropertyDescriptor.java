package br.com.meldaria.jape.dao;

/** Stand-in for the host: one field of an entity, as the data dictionary (TDDCAM) describes it. */
public class EntityPropertyDescriptor {

	private final Field field;
	private final String descricao;
	private final int tipo;
	private final boolean calculado;

	public EntityPropertyDescriptor(String nome, String descricao, int tipo, boolean calculado) {
		this.field = new Field(nome);
		this.descricao = descricao;
		this.tipo = tipo;
		this.calculado = calculado;
	}

	public Field getField() {
		return field;
	}

	public String getDescricao() {
		return descricao;
	}

	/** The java.sql.Types of its column. */
	public int getTipo() {
		return tipo;
	}

	/** A column the database computes, never written. */
	public boolean isCalculado() {
		return calculado;
	}

	public static class Field {
		private final String name;

		public Field(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}
	}
}
