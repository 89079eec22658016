/*
 * Maps integration_status, a table meant to hold one row. That row records whether integration is
 * configured and connected, a status message, the last check time, the API URL and the tenant.
 */
package br.com.quabelix.hcm.clocking.collector.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.PrePersist;
import jakarta.persistence.Table;

import java.time.LocalDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@EqualsAndHashCode(onlyExplicitlyIncluded = true, callSuper = false)
@NoArgsConstructor
@AllArgsConstructor
@Builder
@Entity
@Table(name = "integration_status")
public class IntegrationStatusEntity extends AbstractBaseEntity {

    /**
     * Every instance defaults to the same key, so saving overwrites one row instead of adding
     * rows.
     */
    @Id
    @EqualsAndHashCode.Include
    @Builder.Default
    @Column(name = "id", nullable = false, updatable = false)
    private String id = "SINGLETON";

    @Column(name = "configured")
    private Boolean configured;

    @Column(name = "connected")
    private Boolean connected;

    @Column(name = "message", length = 500)
    private String message;

    @Column(name = "last_check")
    private LocalDateTime lastCheck;

    @Column(name = "api_url")
    private String apiUrl;

    @Column(name = "tenant_name", length = 100)
    private String tenantName;

    /**
     * Before insert, this restores the fixed key if id was cleared, for example through
     * setId(null).
     */
    @PrePersist
    protected void ensureId() {
        if (id == null) {
            id = "SINGLETON";
        }
    }

}
