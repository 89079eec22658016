/*
 * Wraps one boolean that says whether a configuration exists, with equality, hashing and toString
 * over that flag. It can be built empty, leaving the flag false, or with the flag given.
 */
package br.com.quabelix.hcm.mobilidadeclient.dto;

public class ConfigurationStatusDto {

	private boolean hasConfiguration;

	
	public boolean isHasConfiguration() {
		return this.hasConfiguration;
	}

	
	public void setHasConfiguration(final boolean hasConfiguration) {
		this.hasConfiguration = hasConfiguration;
	}

	
	@Override
	public boolean equals(final Object o) {
		if (o == this) {
			return true;
		}
		if (!(o instanceof ConfigurationStatusDto)) {
			return false;
		}
		final ConfigurationStatusDto other = (ConfigurationStatusDto) o;
		if (!other.canEqual(this)) {
			return false;
		}
		if (this.isHasConfiguration() != other.isHasConfiguration()) {
			return false;
		}
		return true;
	}

	
	protected boolean canEqual(final Object other) {
		return other instanceof ConfigurationStatusDto;
	}

	
	@Override
	public int hashCode() {
		final int PRIME = 59;
		int result = 1;
		result = result * 59 + (this.isHasConfiguration() ? 79 : 97);
		return result;
	}

	
	@Override
	public String toString() {
		return "ConfigurationStatusDto(hasConfiguration=" + this.isHasConfiguration() + ")";
	}

	
	public ConfigurationStatusDto(final boolean hasConfiguration) {
		this.hasConfiguration = hasConfiguration;
	}

	
	public ConfigurationStatusDto() {
	}
}
