/*
 * Remote EJB interface with four operations, each taking the caller's ServiceContext; only
 * simulaRateioSintetico declares MGEModelException rather than Exception.
 */
package br.com.meldaria.extensions.rateio.holding.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface RateioHoldingSP extends EJBObject
{
	public void simulaRateioSintetico(ServiceContext ctx) throws MGEModelException, RemoteException;
	public void gerarRateioSintetico(ServiceContext ctx) throws Exception, RemoteException;
	public void dispararJobs(ServiceContext ctx) throws Exception, RemoteException;
	public void cancelarRepasse(ServiceContext ctx) throws Exception, RemoteException;
}
