/*
 * Builds one page of enabled employees whose lowercased name contains the filter text, ordered by
 * name, each row paired with its count of enabled, non-temporary biometric patterns. A second
 * query with the same where clause and the same name parameter gives the page's total.
 */
package br.com.quabelix.hcm.mobilidadeclient.repository.employee;

import br.com.quabelix.hcm.mobilidadeclient.common.PageUtils;
import br.com.quabelix.hcm.mobilidadeclient.dto.EmployeeListFilterDto;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Component;

@Component
public class EmployeeRepositoryCustomImpl implements EmployeeRepositoryCustom {

    /**
     * Shared by the row query and the count query, so the total counts exactly the rows being
     * paged.
     */
    private static final String WHERE = " where e.enabled = true and lower(e.name) like :name";

    @PersistenceContext
    private EntityManager entityManager;

    @Override
    public Page<Object[]> findAllByFilter(EmployeeListFilterDto filter) {
        // A null name becomes "%%", which matches every non-null name; "  Ab C " becomes "%ab c%".
        String name = "%" + (filter.getEmployeeName() == null ? "" : filter.getEmployeeName().trim().toLowerCase()) + "%";
        PageRequest page = PageUtils.getPageRequestFromFilter(filter.getPageInfo());
        // The scalar subquery counts patterns for each employee. An employee with one enabled
        // pattern, one disabled and one temporary gets 1.
        List<Object[]> rows = entityManager.createQuery("select e, (select count(b) from BiometricPatternEntity b"
                        + " where b.employeeId = e and b.enabled = true and b.temporary = false)"
                        + " from EmployeeEntity e" + WHERE + " order by e.name", Object[].class)
                .setParameter("name", name)
                .setFirstResult((int) page.getOffset())
                .setMaxResults(page.getPageSize())
                .getResultList();
        Long total = entityManager.createQuery("select count(e) from EmployeeEntity e" + WHERE, Long.class)
                .setParameter("name", name)
                .getSingleResult();
        return new PageImpl<>(rows, page, total);
    }
}
