/*
 * Lists backend service paths, each stored as given and returned by getUrl. The paths carry no
 * scheme or host, so they are relative to some base address.
 */
package br.com.quabelix.hcm.mobilidadeclient.util;

public enum HcmPontoMobileEndpoints {
    AUTHENTICATION_LOGIN("platform/authentication/actions/login"),
    QUERIES_GETDATEANDTIMEQUERY("hcm/pontomobile/queries/getDateAndTimeQuery"),
    CHECK_ACCESS("platform/authorization/queries/checkAccess"),
    AUTHENTICATION_KEY("platform/authentication/actions/loginWithKey"),
    COMPANY_ENTITY("hcm/pontomobile/entities/company"),
    SAVE_BIOMETRIC_PATTERN("hcm/pontomobile/actions/saveBiometricPattern"),
    CLOCKING_EVENT_IMPORT("hcm/pontomobile/actions/clockingEventImport"),
    /**
     * This entry and CLOCKING_EVENT_IMPORT differ only in the module segment, pontomobile versus
     * pontomobile_clocking_event, and share the action name clockingEventImport.
     */
    CLOCKING_EVENT_IMPORT_ARP("hcm/pontomobile_clocking_event/actions/clockingEventImport"),
    GET_CLIENT_DATA_QUERY("hcm/pontomobile/queries/getClientDataQuery"),
    GET_EMPLOYEE_EXTERNAL_ID_QUERY("hcm/pontomobile/queries/getEmployeeByExternalIdQuery"),
    HEALTH_CHECK("hcm/pontomobile/queries/healthcheck"),
    EMPLOYEE_BY_REGISTRATION_NUMBER("hcm/pontomobile/queries/getEmployeeByRegistrationNumberQuery"),
    QUERIES_GETHLBQUERY("hcm/pontomobile/queries/getHLBQuery");

    private final String completeUrl;

    /**
     * The path is stored unchanged, so despite the field name no base address is prepended.
     */
    HcmPontoMobileEndpoints(final String methodUrl) {
        completeUrl = methodUrl;
    }

    public String getUrl() {
        return completeUrl;
    }
}
