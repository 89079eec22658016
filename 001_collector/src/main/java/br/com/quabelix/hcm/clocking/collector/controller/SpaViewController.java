/*
 * Forwards these client-side routes to index.html so the single-page front end loads and resolves
 * them itself.
 */
package br.com.quabelix.hcm.clocking.collector.controller;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;

@Controller
public class SpaViewController {

	@GetMapping({ "/", "/coletores", "/arquivos", "/configuracoes" })
	public String forwardSpaRoutes() {
		return "forward:/index.html";
	}
}
