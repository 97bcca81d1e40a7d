/*
 * Registry suggestion oracle whose typed constructors fix the search root to "/Provisioning", with
 * "Start typing..." as the default prompt; the one-argument constructor leaves every setting to
 * the parent.
 */
package com.garletia.tcat.client.widget;

import org.mule.galaxy.repository.client.util.RegistryOracle;
import org.mule.galaxy.repository.rpc.RegistryServiceAsync;

public class TcatRegistryOracle extends RegistryOracle {

	public TcatRegistryOracle(RegistryServiceAsync svc) {
		super(svc);
	}
	
	public TcatRegistryOracle(RegistryServiceAsync svc, String type) {
        super(svc, type, "Start typing...", "/Provisioning");
    }

    public TcatRegistryOracle(RegistryServiceAsync svc, String type, String suggestText) {
        super(svc, type, suggestText, "/Provisioning");
    }

}
