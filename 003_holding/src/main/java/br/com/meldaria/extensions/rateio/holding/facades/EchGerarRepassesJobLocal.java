/*
 * Local EJB view exposing the job's schedule configuration and its onSchedule entry point.
 */
package br.com.meldaria.extensions.rateio.holding.facades;

import javax.ejb.EJBLocalObject;

public interface EchGerarRepassesJobLocal extends EJBLocalObject {

    String getScheduleConfig() throws Exception;

    void onSchedule() throws Exception;
}
