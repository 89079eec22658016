package br.com.quabelix.hcm.mobilidadeclient.service.company;

/**
 * Callers must handle a checked Exception; the implementation narrows it to IOException and
 * NoAuthenticationTokenError.
 */
public interface CompanyService {

    /** Busca na plataforma a filial da configuração (pelo cnpj) e a grava. */
    void updateCompanyData() throws Exception;
}
