/*
 * Pairs an EnMessageType with a payload of any type. Every accessor is synchronized on the
 * instance, so a value written by one thread is seen by a later read on another.
 */
package br.com.quabelix.hcm.mobilidadeclient.dto;

import br.com.quabelix.hcm.mobilidadeclient.routines.EnMessageType;

public class ClockingEventOutputDto {

	private  EnMessageType typeMessage;

	Object dtoVerify;

	public final synchronized EnMessageType getTypeMessage() {
		return typeMessage;
	}

	public final synchronized Object getDtoVerify() {
		return dtoVerify;
	}

	public final synchronized void setTypeMessage(EnMessageType typeMessage) {
		this.typeMessage = typeMessage;
	}

	public final synchronized void setDtoVerify(Object dtoVerify) {
		this.dtoVerify = dtoVerify;
	}
	
}
