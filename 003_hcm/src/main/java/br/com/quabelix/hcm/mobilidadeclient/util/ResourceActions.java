/*
 * Maps each action to the label sent to the backend; hasAccess requests VISUALIZE.
 */
package br.com.quabelix.hcm.mobilidadeclient.util;

public enum ResourceActions {
	VISUALIZE("Visualizar"),
	ADD("Incluir"),
	EDIT("Editar"),
	ALLOW("Permitir"),
	DELETE("Excluir");

	private final String action;

	ResourceActions(final String action) {
		this.action = action;
	}

	public String getAction() {
		return action;
	}
}
