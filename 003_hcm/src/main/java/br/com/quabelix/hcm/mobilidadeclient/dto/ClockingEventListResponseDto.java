/*
 * Names the paginated response type for clocking event list rows.
 */
package br.com.quabelix.hcm.mobilidadeclient.dto;

public class ClockingEventListResponseDto extends PaginatedResponse<ClockingEventListDto> {}
