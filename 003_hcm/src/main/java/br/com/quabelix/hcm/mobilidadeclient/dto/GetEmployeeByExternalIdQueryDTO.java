/*
 * Wraps one PlatformEmployeeDataDto, reachable both as a public field and through accessors.
 * Equality, hashing and toString delegate to that object.
 */
package br.com.quabelix.hcm.mobilidadeclient.dto;

public class GetEmployeeByExternalIdQueryDTO {

	public PlatformEmployeeDataDto employee;

	public PlatformEmployeeDataDto getEmployee() {
		return employee;
	}

	public void setEmployee(final PlatformEmployeeDataDto employee) {
		this.employee = employee;
	}
	
	@Override
	public boolean equals(final Object o) {
		if (o == this) {
			return true;
		}
		if (!(o instanceof GetEmployeeByExternalIdQueryDTO)) {
			return false;
		}
		final GetEmployeeByExternalIdQueryDTO other = (GetEmployeeByExternalIdQueryDTO) o;
		if (!other.canEqual(this)) {
			return false;
		}
		final Object this$employee = this.getEmployee();
		final Object other$employee = other.getEmployee();
		if (this$employee == null) {
			if (other$employee == null) {
				return true;
			}
		} else if (this$employee.equals(other$employee)) {
			return true;
		}
		return false;
	}

	protected boolean canEqual(final Object other) {
		return other instanceof GetEmployeeByExternalIdQueryDTO;
	}

	@Override
	public int hashCode() {
		final int PRIME = 59;
		int result = 1;
		final Object $employee = this.getEmployee();
		result = result * 59 + (($employee == null) ? 43 : $employee.hashCode());
		return result;
	}

	@Override
	public String toString() {
		return "GetEmployeeByExternalIdQueryDTO(employee=" + this.getEmployee() + ")";
	}

}
