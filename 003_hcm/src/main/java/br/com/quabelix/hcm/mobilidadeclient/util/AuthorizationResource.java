package br.com.quabelix.hcm.mobilidadeclient.util;

/**
 * Each constant carries the resource URL sent to the platform check-access query when asking
 * whether a permission is granted.
 */
public enum AuthorizationResource {
	BIOMETRICPATTERN("res://quabelix.com.br/hcm/clientmobile/entities/biometricPattern"),
	CLOCK_EVENT_LIST("res://quabelix.com.br/hcm/clientmobile/clockEventList"),
	CONFIGURATION("res://quabelix.com.br/hcm/clientmobile/entities/configuration");

	private final String resourceUrl;

	AuthorizationResource(final String resourceUrl) {
		this.resourceUrl = resourceUrl;
	}

	public String getResourceUrl() {
		return resourceUrl;
	}
}
