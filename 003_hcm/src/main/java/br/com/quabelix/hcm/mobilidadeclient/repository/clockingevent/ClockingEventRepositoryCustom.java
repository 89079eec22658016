/*
 * Declares one extra query for clocking events, a filtered and paged search, which
 * ClockingEventRepositoryCustomImpl implements.
 */
package br.com.quabelix.hcm.mobilidadeclient.repository.clockingevent;

import br.com.quabelix.hcm.mobilidadeclient.dto.ClockingEventListFilterDto;
import br.com.quabelix.hcm.mobilidadeclient.model.ClockingEventEntity;

import org.springframework.data.domain.Page;

public interface ClockingEventRepositoryCustom {

    Page<ClockingEventEntity> findByListFilter(ClockingEventListFilterDto filter);
}
