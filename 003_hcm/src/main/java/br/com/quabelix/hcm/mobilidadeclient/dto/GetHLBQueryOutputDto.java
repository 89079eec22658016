/*
 * Holds hlbTime in epoch milliseconds and a default timezone name, skipping unknown JSON
 * properties.
 */
package br.com.quabelix.hcm.mobilidadeclient.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.time.Instant;

@JsonIgnoreProperties(ignoreUnknown = true)
public class GetHLBQueryOutputDto {
	private long hlbTime;
	private String defaultTimezone;

	public long getHlbTime() {
		return hlbTime;
	}

	public void setHlbTime(long hlbTime) {
		this.hlbTime = hlbTime;
	}

	public String getDefaultTimezone() {
		return defaultTimezone;
	}

	public void setDefaultTimezone(String defaultTimezone) {
		this.defaultTimezone = defaultTimezone;
	}
	
	/**
	 * hlbTime is a primitive long, so an unset value yields the epoch instant itself, and 1500
	 * gives 1.5 seconds after it. defaultTimezone is not applied here.
	 */
	public Instant getInstanceHLBInstant() {
		return Instant.ofEpochMilli(this.hlbTime);
	}
}
