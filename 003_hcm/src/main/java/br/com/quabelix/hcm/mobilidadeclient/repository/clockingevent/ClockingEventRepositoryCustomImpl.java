/*
 * Builds one JPQL where clause from whichever filter fields are set, then runs it twice: once for
 * the requested page of events and once for the total count. Each optional condition appends text
 * and records its named parameter in a map. Both queries receive every parameter, so the count
 * always matches the same filter as the page.
 */
package br.com.quabelix.hcm.mobilidadeclient.repository.clockingevent;

import br.com.quabelix.hcm.mobilidadeclient.common.PageUtils;
import br.com.quabelix.hcm.mobilidadeclient.dto.ClockingEventListFilterDto;
import br.com.quabelix.hcm.mobilidadeclient.model.ClockingEventEntity;

import java.time.LocalDate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.TypedQuery;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Component;

/**
 * Lista as marcações pelo nome do colaborador, datas inicial e final (yyyy-MM-dd, o início de um
 * texto ISO), situação de sincronização e página; as mais recentes primeiro.
 */
@Component
public class ClockingEventRepositoryCustomImpl implements ClockingEventRepositoryCustom {

    @PersistenceContext
    private EntityManager entityManager;

    @Override
    public Page<ClockingEventEntity> findByListFilter(ClockingEventListFilterDto filter) {
        // The "1 = 1" lets every condition start with " and", whichever ones are present.
        StringBuilder where = new StringBuilder(" where 1 = 1");
        Map<String, Object> parameters = new HashMap<>();
        if (filter.getEmployeeName() != null && !filter.getEmployeeName().isBlank()) {
            where.append(" and lower(c.employee.name) like :name");
            // A case-insensitive substring match: a name of " Ana " becomes "%ana%". The user text
            // is only bound as a parameter and never enters the query string.
            parameters.put("name", "%" + filter.getEmployeeName().trim().toLowerCase() + "%");
        }
        if (filter.getInitialDate() != null && !filter.getInitialDate().isBlank()) {
            where.append(" and c.dateEvent >= :initialDate");
            parameters.put("initialDate", toDate(filter.getInitialDate()));
        }
        if (filter.getFinalDate() != null && !filter.getFinalDate().isBlank()) {
            where.append(" and c.dateEvent <= :finalDate");
            parameters.put("finalDate", toDate(filter.getFinalDate()));
        }
        if (filter.getSyncronized() != null) {
            where.append(" and c.syncronized = :syncronized");
            parameters.put("syncronized", filter.getSyncronized());
        }
        PageRequest page = PageUtils.getPageRequestFromFilter(filter.getPageInfo());

        TypedQuery<ClockingEventEntity> query = entityManager.createQuery(
                "select c from ClockingEventEntity c" + where + " order by c.dateEvent desc, c.timeEvent desc",
                ClockingEventEntity.class);
        // The count uses the same where text with no ordering or paging, so the total covers every
        // matching row.
        TypedQuery<Long> count = entityManager.createQuery("select count(c) from ClockingEventEntity c" + where, Long.class);
        parameters.forEach((name, value) -> {
            query.setParameter(name, value);
            count.setParameter(name, value);
        });
        // The page offset is narrowed to int, and the page size becomes the row limit.
        List<ClockingEventEntity> content = query.setFirstResult((int) page.getOffset())
                .setMaxResults(page.getPageSize()).getResultList();
        return new PageImpl<>(content, page, count.getSingleResult());
    }

    /**
     * Keeps the first ten characters after trimming, so an ISO text with a time part keeps only
     * its yyyy-MM-dd prefix and any offset is ignored. A shorter text throws
     * StringIndexOutOfBoundsException, and a malformed prefix throws DateTimeParseException.
     */
    private static LocalDate toDate(String text) {
        return LocalDate.parse(text.trim().substring(0, 10));
    }
}
