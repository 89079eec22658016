/*
 * Fixes PaginatedResponse's element type to EmployeeDto and adds no members.
 */
package br.com.quabelix.hcm.mobilidadeclient.dto;

public class EmployeeListResponseDto extends PaginatedResponse<EmployeeDto> {}
