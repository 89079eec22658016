/*
 * Maps the configuration table, which holds API credentials, a tenant name, the collection
 * schedule and when configuration happened. The builder fills tenant, cron and interval from the
 * class constants unless the caller overrides them.
 */
package br.com.quabelix.hcm.clocking.collector.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.LocalDateTime;
import java.util.UUID;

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
@Table(name = "configuration")
public class ConfigurationEntity extends AbstractBaseEntity {

    static final String DEFAULT_TENANT_NAME = "tenant.com.br";
    /**
     * Six-field cron with a seconds field: it fires at second 0 of every fifth minute. This
     * matches the 5-minute interval default below.
     */
    static final String DEFAULT_SCHEDULE_CRON = "0 */5 * * * ?";
    static final Integer DEFAULT_SCHEDULE_INTERVAL_MINUTES = 5;

    @Id
    @GeneratedValue(strategy = GenerationType.UUID)
    @EqualsAndHashCode.Include
    @Column(name = "id", updatable = false, nullable = false)
    private UUID id;

    @Column(name = "app_key", nullable = false)
    private String appKey;

    /**
     * The secret gets a 500-character column, while appKey uses the provider's default length.
     */
    @Column(name = "app_secret", nullable = false, length = 500)
    private String appSecret;

    /**
     * Builder.Default keeps these initial values when the builder is used; otherwise they would be
     * null.
     */
    @Builder.Default
    @Column(name = "tenant_name", nullable = false)
    private String tenantName = DEFAULT_TENANT_NAME;

    @Builder.Default
    @Column(name = "schedule_cron", nullable = false)
    private String scheduleCron = DEFAULT_SCHEDULE_CRON;

    @Builder.Default
    @Column(name = "schedule_interval_minutes", nullable = false)
    private Integer scheduleIntervalMinutes = DEFAULT_SCHEDULE_INTERVAL_MINUTES;

    /**
     * This field has no default and its column is not-null, so callers must set it before saving.
     */
    @Column(name = "configured_date", nullable = false)
    private LocalDateTime configuredDate;

}
