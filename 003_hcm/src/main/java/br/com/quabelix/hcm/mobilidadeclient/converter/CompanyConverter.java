/*
 * Copies a platform CompanyDto into a CompanyEntity field by field, keeping the platform's id as
 * the entity's primary key. A null dto throws NullPointerException.
 */
package br.com.quabelix.hcm.mobilidadeclient.converter;

import br.com.quabelix.hcm.mobilidadeclient.dto.CompanyDto;
import br.com.quabelix.hcm.mobilidadeclient.model.CompanyEntity;

import org.springframework.stereotype.Component;

@Component
public class CompanyConverter {

    public CompanyEntity toEntity(CompanyDto dto) {
        CompanyEntity entity = new CompanyEntity();
        entity.setId(dto.getId());
        entity.setCnpj(dto.getCnpj());
        entity.setName(dto.getName());
        entity.setTimeZone(dto.getTimeZone());
        return entity;
    }
}
