/*
 * Builds the full backend URLs the client calls, one public method per endpoint. Each method takes
 * the endpoint's path from HcmPontoMobileEndpoints and prefixes it with a base URL from the
 * injected Environment. getQueriesGetHLBQuery is the only method that uses the anonymous base;
 * every other method uses the regular base, so a new endpoint must choose its base deliberately.
 * Nothing is cached, so a change in Environment's values shows up on the next call.
 */
package br.com.quabelix.hcm.mobilidadeclient.common;

import br.com.quabelix.hcm.mobilidadeclient.environments.Environment;
import br.com.quabelix.hcm.mobilidadeclient.util.HcmPontoMobileEndpoints;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class MobilidadeBackendCalls {

    @Autowired
    Environment environment;

    private String buildUrl(String url) {
        // Plain string concatenation with no separator added, so the base and the endpoint path
        // must agree on the slash between them.
        return environment.baseUrl() + url;
    }

    private String buildAnonymousUrl(String url) {
        // Same concatenation as buildUrl but with the base used for calls that go out without a
        // logged-in session.
        return environment.baseAnonymousUrl() + url;
    }

	public String getEntitiesCompany() {
        return buildUrl(HcmPontoMobileEndpoints.COMPANY_ENTITY.getUrl());
	}


	public String getActionsLoginWithKey() {
        return buildUrl(HcmPontoMobileEndpoints.AUTHENTICATION_KEY.getUrl());
	}


	public String getQueriesHealthCheck() {
        return buildUrl(HcmPontoMobileEndpoints.HEALTH_CHECK.getUrl());
	}


	public String getQueriesGetEmployeeByExternalIdQuery() {
        return buildUrl(HcmPontoMobileEndpoints.GET_EMPLOYEE_EXTERNAL_ID_QUERY.getUrl());
	}


	public String getQueriesGetDateAndTimeQuery() {
        return buildUrl(HcmPontoMobileEndpoints.QUERIES_GETDATEANDTIMEQUERY.getUrl());
	}


	public String getQueriesCheckAccess() {
        return buildUrl(HcmPontoMobileEndpoints.CHECK_ACCESS.getUrl());
	}


	public String getQueriesGetClientDataQuery() {
        return buildUrl(HcmPontoMobileEndpoints.GET_CLIENT_DATA_QUERY.getUrl());
	}


	public String getQueriesGetEmployeeByRegistrationNumberQuery() {
        return buildUrl(HcmPontoMobileEndpoints.EMPLOYEE_BY_REGISTRATION_NUMBER.getUrl());
    }


	public String getActionsSaveBiometricPattern() {
        return buildUrl(HcmPontoMobileEndpoints.SAVE_BIOMETRIC_PATTERN.getUrl());
	}

	public String getActionsClockingEventImport() {
        return buildUrl(HcmPontoMobileEndpoints.CLOCKING_EVENT_IMPORT.getUrl());
	}

    public String getQueriesGetHLBQuery() {
        // Uses the anonymous base because this query supplies the reference time, which may be
        // needed before any login.
        return buildAnonymousUrl(HcmPontoMobileEndpoints.QUERIES_GETHLBQUERY.getUrl());
    }

	public String getActionsClockingEventImportARP() {
        return buildUrl(HcmPontoMobileEndpoints.CLOCKING_EVENT_IMPORT_ARP.getUrl());
	}
}
