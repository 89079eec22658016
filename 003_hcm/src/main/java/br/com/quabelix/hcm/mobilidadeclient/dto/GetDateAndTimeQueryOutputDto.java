/*
 * Holds one Date from a response, skipping unknown JSON properties, and exposes it either as a
 * Date or as an Instant.
 */
package br.com.quabelix.hcm.mobilidadeclient.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.time.Instant;
import java.util.Date;

@JsonIgnoreProperties(ignoreUnknown = true)
public class GetDateAndTimeQueryOutputDto {
	private Date instanceDateAndTime;

	public Date getInstanceDateAndTime() {
		if (instanceDateAndTime == null) {
			return null;
		}
		// Returns a copy, so a caller mutating the Date cannot change the stored value; null stays
		// null.
		return new Date(instanceDateAndTime.getTime());
	}

	public void setInstanceDateAndTime(Date instanceDateAndTime) {
		this.instanceDateAndTime = instanceDateAndTime == null ? null : new Date(instanceDateAndTime.getTime());
	}
	
	public Instant getInstanceDateAndTimeInstant() {
		if (this.instanceDateAndTime == null) {
			return null;
		}
		
		return this.instanceDateAndTime.toInstant();
	}
}
