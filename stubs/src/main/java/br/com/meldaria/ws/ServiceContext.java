package br.com.meldaria.ws;

import java.io.File;

import org.jdom.Element;

/** Stand-in for the host: the current call of a service, with its request body and response body. */
public class ServiceContext {

	private static final ThreadLocal<ServiceContext> atual = new ThreadLocal<>();

	private final Object request;
	private Object autentication;
	private File tempFolder;
	private Element requestBody;
	private Element bodyElement;

	public ServiceContext(Object request) {
		this.request = request;
	}

	public Object getAutentication() {
		return autentication;
	}

	public void setAutentication(Object autentication) {
		this.autentication = autentication;
	}

	public File getTempFolder() {
		return tempFolder;
	}

	public void setTempFolder(File tempFolder) {
		this.tempFolder = tempFolder;
	}

	public Element getRequestBody() {
		return requestBody;
	}

	public void setRequestBody(Element requestBody) {
		this.requestBody = requestBody;
	}

	/** The response body, made on first use. */
	public Element getBodyElement() {
		if (bodyElement == null) {
			bodyElement = new Element("responseBody");
		}
		return bodyElement;
	}

	public void makeCurrent() {
		atual.set(this);
	}

	public void unregistry() {
		atual.remove();
	}

	public static ServiceContext getCurrent() {
		return atual.get();
	}
}
