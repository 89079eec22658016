/*
 * REST endpoints under /api/employees that forward to EmployeeService: a POST list filtered by
 * name and page, and a GET lookup by registration number. Neither endpoint catches anything. The
 * lookup declares NoAuthenticationTokenError and IOException and lets them propagate out of the
 * controller.
 */
package br.com.quabelix.hcm.mobilidadeclient.controller;

import br.com.quabelix.hcm.mobilidadeclient.dto.EmployeeListFilterDto;
import br.com.quabelix.hcm.mobilidadeclient.dto.EmployeeListResponseDto;
import br.com.quabelix.hcm.mobilidadeclient.dto.EmployeeRegistrationNumberDto;
import br.com.quabelix.hcm.mobilidadeclient.exception.NoAuthenticationTokenError;
import br.com.quabelix.hcm.mobilidadeclient.service.employee.EmployeeService;

import java.io.IOException;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/employees")
public class EmployeeController {

    @Autowired
    EmployeeService employeeService;

    @PostMapping("/list")
    public EmployeeListResponseDto getEmployeeList(@RequestBody EmployeeListFilterDto filter) {
        return employeeService.getEmployeeList(filter);
    }

    /**
     * The path segment must parse as a Long, so a non-numeric value fails binding before the
     * service is reached. The result is a list and may hold several matches or none.
     */
    @GetMapping("/registration-number/{registrationNumber}")
    public List<EmployeeRegistrationNumberDto> getEmployeeByRegistrationNumber(@PathVariable Long registrationNumber)
            throws NoAuthenticationTokenError, IOException {
        return employeeService.getEmployeeByRegistrationNumber(registrationNumber);
    }
}
