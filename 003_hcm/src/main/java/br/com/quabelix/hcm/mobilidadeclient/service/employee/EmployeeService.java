/*
 * Declares the employee lookups: a paged local list filtered by the given criteria, and a remote
 * query by registration number that needs an authentication token and can fail with I/O errors.
 */
package br.com.quabelix.hcm.mobilidadeclient.service.employee;

import br.com.quabelix.hcm.mobilidadeclient.dto.EmployeeListFilterDto;
import br.com.quabelix.hcm.mobilidadeclient.dto.EmployeeListResponseDto;
import br.com.quabelix.hcm.mobilidadeclient.dto.EmployeeRegistrationNumberDto;
import br.com.quabelix.hcm.mobilidadeclient.exception.NoAuthenticationTokenError;

import java.io.IOException;
import java.util.List;

public interface EmployeeService {

    EmployeeListResponseDto getEmployeeList(EmployeeListFilterDto employeeListFilterDto);

    List<EmployeeRegistrationNumberDto> getEmployeeByRegistrationNumber(Long employeeRegistrationNumber) throws NoAuthenticationTokenError, IOException;
}
