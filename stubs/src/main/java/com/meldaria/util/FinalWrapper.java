package com.meldaria.util;

/** Stand-in for the host: a holder that an inner class can write to. */
public class FinalWrapper<T> {

	private T wrapperReference;

	public FinalWrapper() {
	}

	public FinalWrapper(T wrapperReference) {
		this.wrapperReference = wrapperReference;
	}

	public T getWrapperReference() {
		return wrapperReference;
	}

	public void setWrapperReference(T wrapperReference) {
		this.wrapperReference = wrapperReference;
	}
}
