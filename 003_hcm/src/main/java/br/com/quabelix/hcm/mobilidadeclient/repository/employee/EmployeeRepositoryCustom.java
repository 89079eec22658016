package br.com.quabelix.hcm.mobilidadeclient.repository.employee;

import br.com.quabelix.hcm.mobilidadeclient.dto.EmployeeListFilterDto;

import org.springframework.data.domain.Page;

/**
 * Kept apart from EmployeeRepository so Spring Data uses the hand-written query in
 * EmployeeRepositoryCustomImpl.
 */
public interface EmployeeRepositoryCustom {

    /**
     * Linhas de [EmployeeEntity, Long quantidade de digitais cadastradas] dos colaboradores habilitados.
     */
    Page<Object[]> findAllByFilter(EmployeeListFilterDto filter);
}
