package br.com.quabelix.hcm.mobilidadeclient.dto;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * Uma página de registros e o total de registros do filtro.
 */
@Data
public class PaginatedResponse<T> {

    /**
     * Starts empty, so a page with no records serializes as [] rather than null.
     */
    private List<T> records = new ArrayList<>();

    private int totalCount;
}
