/*
 * Company rows keyed by a string id, kept off HTTP by Spring Data REST; findFirstBy returns
 * whichever row comes first, since no order is given.
 */
package br.com.quabelix.hcm.mobilidadeclient.repository.company;

import br.com.quabelix.hcm.mobilidadeclient.model.CompanyEntity;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.rest.core.annotation.RepositoryRestResource;

@RepositoryRestResource(exported = false)
public interface CompanyRepository extends JpaRepository<CompanyEntity, String> {

    Optional<CompanyEntity> findFirstBy();
}
